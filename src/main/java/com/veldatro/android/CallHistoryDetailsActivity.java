/*
 * Shows one call-history entry from the launching intent: a contact picture or round initials
 * avatar, the nickname and phone, and, when a download URL is given, a recording player with
 * play/pause, a seek bar and elapsed and total time labels. The MediaPlayer is prepared
 * asynchronously here, and its prepared listener sets the seek bar range and end label in whole
 * seconds and then makes the play button visible. While playing, a Handler runnable moves the seek
 * bar once a second; pausing and onDestroy remove it. Tapping the phone number returns it to the
 * caller, and delete asks the server to remove the call and then returns its id.
 */
package com.veldatro.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.commons.ContactsWork;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CallHistoryDetailsActivity extends FragmentActivity {

	public static final String TAG = "CallHistoryDetailsActivity";

	/**
	 * Source of the session cookie sent with the delete request.
	 */
	private MyApplication application = MyApplication.getInstance();

	/**
	 * Recording length in milliseconds, set once the player is prepared.
	 */
	int duration;
	/**
	 * Recording length in whole seconds: the seek bar maximum and the point where the position
	 * updates stop reposting.
	 */
	int amoungToupdate;
	private TextView tvSart;
	private TextView tvEnd;
	private SeekBar progress;
	private ImageView ivPlay;
	/**
	 * Created with the activity even when there is no recording, and released in onDestroy.
	 */
	final MediaPlayer player = new MediaPlayer();
	/**
	 * Created on the UI thread, so the posted position updates run there and may touch the views.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_history_details);
		Intent myIntent = getIntent();

		// Falls back to -1 when absent; the value is sent as callId and returned as "position".
		final long id = myIntent.getLongExtra("id", -1);
		final String phone = myIntent.getStringExtra("phone");
		String avatar = myIntent.getStringExtra("avatar");
		String nick = myIntent.getStringExtra("nickname");
		String downloadUrl = myIntent.getStringExtra("downloadUrl");
		// The recording section is shown only for a non-empty URL; an IOException from
		// setDataSource is rethrown unchecked and ends the activity.
		if (downloadUrl != null && !downloadUrl.isEmpty()){
			try {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(downloadUrl);
				player.prepareAsync(); 
				
				findViewById(R.id.call_record_wrap).setVisibility(View.VISIBLE);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		findViewById(R.id.menu_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView img = (ImageView) findViewById(R.id.userImg);
		if (avatar != null && !avatar.isEmpty()) {

			// A null result leaves the view with no bitmap instead of passing null to
			// getCircularBitmap.
			Bitmap ava = ContactsWork.queryContactImage(avatar, CallHistoryDetailsActivity.this);
			img.setImageBitmap(ava == null ? null : Utils.getCircularBitmap(ava));
		} else {
			// No avatar: draw the initials of the nickname (or phone) instead
			String s = nick != null ? nick : phone;
			// The nickname is preferred over the phone. The second letter is the character after
			// the first space, so "Ann Lee" gives "AL", while "Ann " leaves f as " " (length 1)
			// and gives just "A".
			String firstLetter =  s.substring(0, 1);
			String secondLetter = "";
			if (s.contains(" ")){
					String f = s.substring(s.indexOf(" "));
					if (f.length() > 1) {
						secondLetter = f.substring(1, 2);
					}
				}
				
			String letters = firstLetter + secondLetter;
			// The colour comes from the letters, so the same initials always get the same colour.
			int color = ColorGenerator.MATERIAL.getColor(letters);
			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.fontSize(80).toUpperCase().endConfig()
					.buildRound(letters, color);
			img.setImageDrawable(drawable);
		}

		tvSart = (TextView) findViewById(R.id.start);
		tvEnd = (TextView) findViewById(R.id.end);

		// set title
		if (nick != null) {
			TextView tvNickName = (TextView) findViewById(R.id.nickname);
			tvNickName.setText(nick);
		}

		TextView tvPhone = (TextView) findViewById(R.id.phone);
		tvPhone.setText(phone);

		// Tapping the number returns RESULT_OK with the phone under "phone" and closes the screen.
		findViewById(R.id.phone_number_wrap).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.putExtra("phone", phone);
						setResult(RESULT_OK, intent);
						finish();
					}
				});

		findViewById(R.id.delete).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						Map<String, String> params = new HashMap<String, String>();
						params.put("cookie", application.getCookie());
						params.put("callId", Long.valueOf(id).toString());
						// The caller gets a result only after the server answers; any Volley error
						// is shown as a lost connection and the screen stays open.
						MyApplication.getInstance().doSendRequest("/api/delete-call", new Response.Listener<String>() {
			 						@Override
									public void onResponse(String resp) {
			 							Intent intent = new Intent();
			 							intent.putExtra("position", id);
			 							setResult(RESULT_OK, intent);
			 							finish();

			 						}
			 					}, new Response.ErrorListener() {
			 						@Override
									public void onErrorResponse(VolleyError error) {
			 							progress.setVisibility(View.GONE);
			 							Utils.showPopupMessage(
			 									getResources()
			 											.getString(
			 													R.string.no_internet_connection),
			 									CallHistoryDetailsActivity.this);
			 						}
			 					}, params, null);

					}
				});
		

		ivPlay = (ImageView) findViewById(R.id.play);

		
		// On completion the bar, elapsed label and icon return to the start, so the next tap on
		// play begins again from the beginning.
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				progress.setProgress(0);
				tvSart.setText(formatMinutesAndSeconds(0));
				ivPlay.setImageResource(R.drawable.ic_play_button);
			}
		});
		

		progress = (SeekBar) findViewById(R.id.progress);
		progress.setProgress(0);

		ivPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The icon shows the action of the next tap: pause while playing, play
					// otherwise.
					if (!player.isPlaying()) {
						ivPlay.setImageResource(R.drawable.ic_pause_button);
						player.start();
						// Called on the UI thread, this runs the first update at once; each run
						// then posts itself again a second later.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (player != null) {
									// In seconds
									int mCurrentPosition = player
											.getCurrentPosition() / 1000 + 1;
									progress.setProgress(mCurrentPosition);

									// Pausing removes the runnable, and the next press of play
									// starts it again.
									if (mCurrentPosition < amoungToupdate) {
										mHandler.postDelayed(this, 1 * 1000);
										tvSart.setText(formatMinutesAndSeconds(mCurrentPosition));
									}
								}
							}
						});
					} else {
						ivPlay.setImageResource(R.drawable.ic_play_button);
						player.pause();
						// Clears every pending update on this handler, so no tick moves the bar
						// while paused.
						mHandler.removeCallbacksAndMessages(null);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		player.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer preparedPlayer) {
				duration = preparedPlayer.getDuration(); // In milliseconds
				// Integer division truncates, so 10500 ms gives 10 seconds.
				amoungToupdate = duration / 1000;
				progress.setMax(amoungToupdate);

				tvEnd.setText(formatMinutesAndSeconds(amoungToupdate));
				ivPlay.setVisibility(View.VISIBLE);
			}
		});



		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int position,
					boolean fromUser) {
				// The once-a-second setProgress calls also reach this listener; without the
				// fromUser check every tick would seek the player.
				if (fromUser) {
					// The bar counts seconds while seekTo takes milliseconds, so position 7 seeks
					// to 7000 ms.
					player.seekTo(position * 1000);
					tvSart.setText(formatMinutesAndSeconds(position));
				}
			}
		});
	}

	
	

	/**
	 * Formats a count of seconds as minutes:seconds, for example 125 gives "2:05". The minutes are
	 * not padded, so the result is "M:SS", with no wrap at 60.
	 */
	public static String formatMinutesAndSeconds(int totalSeconds) {

		int seconds;

		seconds = (totalSeconds % 60);
		String stringSeconds = String.valueOf(seconds);
		// Single-digit seconds get a leading zero: 5 becomes "05".
		if (stringSeconds.length() == 1) {
			stringSeconds = "0" + stringSeconds;
		}

		return totalSeconds / 60 + ":" + stringSeconds;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the position updates and releases the player, which is valid in any state, even
		// when it never got a data source.
		mHandler.removeCallbacksAndMessages(null);
		player.release();
	}
	
}
