/*
 * Lets the user send some of their credit balance to another user by id. When the local balance is
 * below 31 the form is replaced by the user's own referral id and a minimum-gift notice; otherwise
 * the send button runs validation and then posts the cookie, recipient and amount to the server.
 * The reply is read as JSON, and only on success is the local balance lowered by the amount still
 * in the field before the fields are cleared and the keyboard hidden. Every outcome is reported
 * through one popup message.
 */
package com.veldatro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftCreditsActivity extends FragmentActivity {

	public static final String TAG = "GiftCreditsActivity";
	private MyApplication application = MyApplication.getInstance();
	private RelativeLayout coordinator;
	private EditText edAmount;
	private EditText edTo;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_credits);
		coordinator = (RelativeLayout) findViewById(R.id.coordinator);

		findViewById(R.id.menu_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A balance of 30 or less gets the notice; validate uses the same limit.
		if (application.getUserData().getBalance() < 31) {
			LinearLayout wrap = (LinearLayout) findViewById(R.id.wrap);
			// Removing the form means edAmount and edTo stay null and the send button gets no
			// listener, so onSendClick cannot run on this branch.
			wrap.removeAllViews();

			TextView yourId = new TextView(this);
			yourId.setText(getString(R.string.gift_your_id,
					application.getUserData().getReferalId()));
			yourId.setTextSize(20);
			wrap.addView(yourId);

			TextView notEnu = new TextView(this);
			notEnu.setText(R.string.min_gift);
			// Top padding in pixels separates the notice from the id line.
			notEnu.setPadding(0, 16, 0, 0);
			wrap.addView(notEnu);

		} else {
			TextView tvYourId = (TextView) findViewById(R.id.your_id);
			tvYourId.setText(getString(R.string.gift_your_id, application
					.getUserData().getReferalId()));
			edAmount = (EditText) findViewById(R.id.amount);
			edTo = (EditText) findViewById(R.id.to);
			findViewById(R.id.send).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onSendClick();
				}
			});
		}
	}

	private void onSendClick() {
		if (!validate()) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("cookie", application.getCookie());
		// Both values are trimmed, so " 40 " is sent as "40".
		params.put("to", edTo.getText().toString().trim());
		params.put("amount", edAmount.getText().toString().trim());
		MyApplication.getInstance().doSendRequest("/api/send-credits", new Response.Listener<String>() {
			 					@Override
								public void onResponse(String resp) {
			 						processSendResponse(resp);
			 					}
			 				}, new Response.ErrorListener() {
			 					@Override
								public void onErrorResponse(VolleyError error) {
			 						// Every Volley error is reported as no internet connection.
			 						Utils.showPopupMessage(getString(R.string.no_internet_connection), coordinator.getContext());
			 					}
			 				}, params, null);
	}

	private void processSendResponse(String resp) {

		Log.d(TAG, "resp " + resp);

		try {
			// Only a JSON "response" equal to "success" counts as success. A missing field or
			// malformed JSON throws, and the catch below shows the failure message.
			String response = new JSONObject(resp).getString("response");
			int message = R.string.gift_fail;
			if (response.equals("success")) {
				message = R.string.gift_success;
				// The local balance is reduced by the amount still in the field. The field must
				// not be cleared before this line, and the value is trimmed as validate trims it.
				application.getUserData().setBalance(application.getUserData().getBalance() - new Integer(edAmount.getText().toString().trim()));
				
				edAmount.getText().clear();
				edTo.getText().clear();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The window's token, since no view need have focus here.
				imm.hideSoftInputFromWindow(coordinator.getWindowToken(), 0);
				edAmount.clearFocus();
				edTo.clearFocus();
			}
			// Any answer other than "success" ends here with the failure message.
			Utils.showPopupMessage(getString(message), coordinator.getContext());

		} catch (Exception e) {
			Utils.showPopupMessage(getString(R.string.gift_fail), coordinator.getContext());
		}

	}

	/**
	 * Checks run in order and stop at the first failure, each with its own popup: balance, empty
	 * amount, a numeric amount of at least 30, then a recipient.
	 */
	private boolean validate() {
		if (application.getUserData().getBalance() < 31) {
			Utils.showPopupMessage(getString(R.string.min_gift),
					coordinator.getContext());
			return false;
		}
		// This test uses the untrimmed text, so "   " passes here but trims to "" and fails to
		// parse below with the same message.
		if (edAmount.getText().toString().isEmpty()) {
			Utils.showPopupMessage(
					getString(R.string.gift_credits_amount_not_empty),
					coordinator.getContext());

			return false;
		}
		// A non-number such as "abc" or one too large for an int throws NumberFormatException,
		// caught as RuntimeException; "25" is rejected as under the minimum.
		try {
			int amount = new Integer(edAmount.getText().toString().trim());
			if (amount < 30) {
				Utils.showPopupMessage(getString(R.string.gift_min_transfer),
						coordinator.getContext());
				return false;
			}

		} catch (RuntimeException e) {
			Utils.showPopupMessage(
					getString(R.string.gift_credits_amount_not_empty),
					coordinator.getContext());
			return false;
		}

		if (edTo.getText().toString().isEmpty()) {
			Utils.showPopupMessage(
					getString(R.string.gift_user_id_not_empty),
					coordinator.getContext());
			return false;
		}
		return true;

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only a focused view gives a window token here; without one there is no keyboard to hide.
		if (getCurrentFocus() != null) {
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

}
