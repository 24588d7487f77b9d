/*
 * Shows one call's details from the arguments packed by newInstance: an avatar or letter badge,
 * nickname, phone, a delete action and, when a recording URL is given, an audio player. The
 * MediaPlayer is prepared asynchronously in onCreateView. Its onPrepared callback sets the seek
 * bar range to the clip length in whole seconds and reveals the play button. While playing, a
 * runnable on mHandler moves the seek bar and start label once a second. Pausing and onDestroy
 * remove pending runnables, and onDestroy also releases the player. All navigation goes through
 * the RootWorkFragment found by tag.
 */
package com.veldatro.android.fragments;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.commons.ContactsWork;
import com.veldatro.android.listeners.OnBackPressedListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CallHistoryDetailsFragment extends Fragment implements OnBackPressedListener {

    public final static String TAG = "CallHistoryDetailsFragment";
    /**
     * Looked up by tag in onCreateView. Back, call and post-delete navigation all go through it.
     */
    private RootWorkFragment rootWorkFragment;
    private MyApplication application = MyApplication.getInstance();
    private SeekBar progress;
    private ImageView ivPlay;
    private TextView tvSart;
    private TextView tvEnd;
    /**
     * Clip length in milliseconds, set in onPrepared.
     */
    int duration;
    /**
     * One player per fragment instance. Because it is final and released in onDestroy, it cannot
     * be reused after that.
     */
    final MediaPlayer player = new MediaPlayer();
    private Handler mHandler = new Handler();
    /**
     * Clip length in whole seconds (duration / 1000, truncated). It is both the seek bar maximum
     * and the point where the progress loop stops, and it is 0 until onPrepared runs.
     */
    int amoungToupdate;

    /**
     * Packs the values into the arguments bundle under the same keys that onCreateView reads back.
     */
    public static CallHistoryDetailsFragment newInstance(long callId, String phone, String avatar, String nick, String downloadUrl) {

        CallHistoryDetailsFragment callHistoryDetailsFragment = new CallHistoryDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("callId", callId);
        args.putString("phone", phone);
        args.putString("avatar", avatar);
        args.putString("nick", nick);
        args.putString("downloadUrl", downloadUrl);

        callHistoryDetailsFragment.setArguments(args);
        return callHistoryDetailsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_call_history_details, container, false);
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.showCallHistoryFragment();
            }
        });

        final long callId = getArguments().getLong("callId");
        final String phone = getArguments().getString("phone");
        final String avatar = getArguments().getString("avatar");
        final String nick = getArguments().getString("nick");
        final String downloadUrl = getArguments().getString("downloadUrl");

        // The player is only given a source and prepared, and the recording section only made
        // visible, when the URL is non-empty. Otherwise onPrepared never fires.
        if (downloadUrl != null && !downloadUrl.isEmpty()) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // An IOException from setDataSource is rethrown unchecked. prepareAsync returns at
                // once, and preparation finishes later through the onPrepared listener set below.
                player.setDataSource(downloadUrl);
                player.prepareAsync();
                view.findViewById(R.id.call_record_wrap).setVisibility(View.VISIBLE);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        ImageView img = (ImageView) view.findViewById(R.id.userImg);
        // A non-empty avatar is looked up as a contact photo through ContactsWork and cropped to a
        // circle. Otherwise a badge of one or two letters is drawn.
        if (avatar != null && !avatar.isEmpty()) {
            Bitmap ava = ContactsWork.queryContactImage(avatar, application);
            ava = Utils.getCircularBitmap(ava);
            img.setImageBitmap(ava);
        } else {
            // The badge takes the first character of the nickname, or of the phone when the
            // nickname is null, plus the character right after the first space. For example, "anna
            // maria" gives "am", which the builder shows upper-cased as "AM". ColorGenerator
            // derives the colour from these letters, so equal letters get the same colour.
            String s = (nick != null) ? nick : phone;
            String firstLetter = s.substring(0, 1);
            String secondLetter = "";
            if (s.contains(" ")) {
                // f starts at the space itself, so substring(1, 2) is the character after it. The
                // length check covers a trailing space.
                String f = s.substring(s.indexOf(" "));
                if (f.length() > 1) {
                    secondLetter = f.substring(1, 2);
                }
            }
            String letters = firstLetter + secondLetter;
            int color = ColorGenerator.MATERIAL.getColor(letters);
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .fontSize(80)
                    .toUpperCase()
                    .endConfig()
                    .buildRound(letters, color);
            img.setImageDrawable(drawable);
        }
        tvSart = (TextView) view.findViewById(R.id.start);
        tvEnd = (TextView) view.findViewById(R.id.end);

        // With no nickname, the nickname view keeps whatever text the layout gives it.
        if (nick != null) {
            TextView tvNickName = (TextView) view.findViewById(R.id.nickname);
            tvNickName.setText(nick);
        }
        TextView tvPhone = (TextView) view.findViewById(R.id.phone);
        tvPhone.setText(phone);

        view.findViewById(R.id.phone_number_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.showCallFragment(phone);
            }
        });
        (view.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request sends the session cookie and the call id as a string. On
                // success it returns to the history list. On error it hides the seek bar held in
                // progress, and shows the no-internet popup only while the fragment is still
                // attached.
                Map<String, String> params = new HashMap<>();
                params.put("cookie", application.getCookie());
                params.put("callId", Long.valueOf(callId).toString());
                MyApplication.getInstance().doSendRequest("/api/delete-call", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String resp) {
                                rootWorkFragment.showCallHistoryFragment();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progress.setVisibility(View.GONE);
                                if (isAdded()) {
                                    Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), application);
                                }
                            }
                        }
                        , params, null);
            }
        });
        ivPlay = (ImageView) view.findViewById(R.id.play);
        // At the end of the clip the seek bar, the start label ("0:00") and the play icon are
        // reset.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                progress.setProgress(0);
                tvSart.setText(formatMinutesAndSeconds(0));
                ivPlay.setImageResource(R.drawable.ic_play_button);
            }
        });
        progress = (SeekBar) view.findViewById(R.id.progress);
        progress.setProgress(0);
        // Toggles playback: when stopped it starts the player and the update loop; when playing it
        // pauses and drops pending updates.
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (!player.isPlaying()) {
                        ivPlay.setImageResource(R.drawable.ic_pause_button);
                        player.start();
                        // This is already on the UI thread, so the runnable runs at once. It then
                        // reposts itself every 1000 ms until the position reaches amoungToupdate,
                        // playback is paused or the screen is destroyed.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null) {
                                    // Converts the position to whole seconds plus one, so 2500 ms
                                    // gives 3. With a 10-second clip (amoungToupdate 10), a
                                    // position of 9000 ms gives 10. That value moves the seek bar
                                    // but ends the loop without updating the start label.
                                    int mCurrentPosition = player.getCurrentPosition() / 1000 + 1;
                                    progress.setProgress(mCurrentPosition);
                                    if (mCurrentPosition < amoungToupdate) {
                                        mHandler.postDelayed(this, 1000);
                                        tvSart.setText(formatMinutesAndSeconds(mCurrentPosition));
                                    }
                                }
                            }
                        });
                    } else {
                        ivPlay.setImageResource(R.drawable.ic_play_button);
                        player.pause();
                        // Passing null removes every pending runnable on mHandler, which stops the
                        // progress loop.
                        mHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // getDuration is in milliseconds. For example, 65400 ms gives amoungToupdate 65
                // and an end label of "1:05".
                duration = mediaPlayer.getDuration();
                amoungToupdate = duration / 1000;
                progress.setMax(amoungToupdate);
                tvEnd.setText(formatMinutesAndSeconds(amoungToupdate));
                ivPlay.setVisibility(View.VISIBLE);
            }
        });

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar units are seconds, hence the factor of 1000 for seekTo. Calls to
                // setProgress from the update loop arrive with fromUser false, so they do not
                // seek.
                if (fromUser) {//if seekbar is dragged by the user
                    player.seekTo(progress * 1000); //seek to this position
                    tvSart.setText(formatMinutesAndSeconds(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    /**
     * Formats a count of seconds as minutes:seconds. For example, 125 gives "2:05".
     */
    public static String formatMinutesAndSeconds(int totalSeconds) {
        String seconds = Integer.toString(totalSeconds % 60);
        seconds = seconds.length() == 1 ? "0" + seconds : seconds;
        return (totalSeconds / 60) + ":" + seconds;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback and frees the player when the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // After release the player cannot be used again; this fragment instance holds no other.
        player.stop();
        player.release();
    }

    @Override
    public void onBackPressed() {
        // Only stops playback before switching screens. Removing the update loop and releasing the
        // player are left to onDestroy.
        player.stop();
        rootWorkFragment.showCallHistoryFragment();
    }
}
