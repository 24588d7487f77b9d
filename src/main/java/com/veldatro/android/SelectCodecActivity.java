/*
 * Lets the user pick the call codec from three radio buttons and applies the choice right away. On
 * create the button for the stored codec is checked, then a change listener stores the new codec
 * name in the user data, persistent storage and the SIP stack, but only once application
 * initialisation has completed. The two resolve methods map both ways between button ids and codec
 * strings and throw IllegalArgumentException for anything else.
 */
package com.veldatro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;

public class SelectCodecActivity extends FragmentActivity {

	public static final String TAG = "SelectCodecActivity";

	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "selectCodecActivity onCreated");

		setContentView(R.layout.activity_select_codec);

		findViewById(R.id.menu_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// The initial check happens before the listener is attached, so opening the screen does
		// not save anything.
		radioGroup.check(resolveCodecId(MyApplication.getInstance()
				.getUserData().getCodec()));
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Before initialisation completes, a change updates the buttons but is not
						// saved or applied.
						if (MyApplication.getInstance().isInitCompleted()) {
							String codec = resolveCodecName(radioGroup
									.getCheckedRadioButtonId());
							MyApplication.getInstance().getUserData()
									.setCodec(codec);
							MyApplication.getInstance()
									.saveCodecToStorage(codec);
							MyApplication.getInstance().getPjsuaApplication()
									.setCodec(codec);
						}
					}
				});

	}

	/**
	 * Any id other than the three buttons, such as -1 for no selection, throws.
	 */
	public String resolveCodecName(int id) {
		String codec;
		if (id == R.id.opus) {
			codec = "opus/48000/2";
		} else if (id == R.id.pcmu) {
			codec = "PCMU/8000/1";
		} else if (id == R.id.pcma) {
			codec = "PCMA/8000/1";
		} else {
			throw new IllegalArgumentException("");
		}
		return codec;

	}

	public int resolveCodecId(String name) {
		int id;
		// Before initialisation completes this returns opus without evaluating name, so its value
		// does not matter then.
		if (!MyApplication.getInstance().isInitCompleted()
				|| name.equals("opus/48000/2")) {
			id = R.id.opus;
		} else if (name.equals("PCMU/8000/1")) {
			id = R.id.pcmu;
		} else if (name.equals("PCMA/8000/1")) {
			id = R.id.pcma;
		} else {
			throw new IllegalArgumentException("");
		}
		return id;

	}

}
