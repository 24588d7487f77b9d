/*
 * Shows the caller-ID screen that fits the account's current state. onCreate asks the server for
 * that state with the session cookie. The reply's callerIdStatus picks one of four fragments, each
 * placed into the same frame container by replace, so only one is shown at a time. The request is
 * tagged with TAG, which lets onDestroy cancel it if the screen closes before a reply.
 */
package com.veldatro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.fragments.callerid.ConfirmedCallerIdFragment;
import com.veldatro.android.fragments.callerid.NotAllowedCallerIdFragment;
import com.veldatro.android.fragments.callerid.SetActivationCodeFragment;
import com.veldatro.android.fragments.callerid.SetCallerIdFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdActivity extends FragmentActivity {

    public static final String TAG = "CallerIdActivity";

    private MyApplication application = MyApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_id);

        Log.d(TAG, "onStart");

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("cookie", application.getCookie());

        // The reply is a JSON object whose callerIdStatus decides which fragment to show. Extra
        // keys are read only for the statuses that need them.
        MyApplication.getInstance().doSendRequest("/api/get-caller-id", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);

                try {
                    // The progress wrap is hidden before parsing, so it is gone even when the JSON
                    // turns out to be malformed.
                    findViewById(R.id.progress_wrap).setVisibility(View.GONE);

                    JSONObject obj = new JSONObject(response);
                    String callerIdStatus = obj.getString("callerIdStatus");
                    // Status matching ignores case, so "confirmed" and "CONFIRMED" pick the same
                    // screen. A status matching none of the four branches leaves the frame empty
                    // with no message.
                    if (callerIdStatus.equalsIgnoreCase("NOT_ALLOWED")) {
                        // remainingCredits is read only in the NOT_ALLOWED case; a reply with that
                        // status but without the key goes to the catch.
                        String remainingCredits = obj.getString("remainingCredits");
                        showNotAllowedCallerIdFragment(remainingCredits);

                    } else if (callerIdStatus.equalsIgnoreCase("NOT_SET")) {
                        showSetCallerIdFragment();

                    } else if (callerIdStatus.equalsIgnoreCase("SMS_SENT")) {
                        showSetActivationCodeFragment();

                    } else if (callerIdStatus.equalsIgnoreCase("CONFIRMED")) {
                        String phone = obj.getString("callerId");
                        showConfirmedCallerIdFragment(phone);
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing key shows an error.
                    Utils.showPopupMessage(getResources().getString(R.string.server_is_unavailable), CallerIdActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), CallerIdActivity.this);
            }
        }, params, TAG);
    }

    @Override
    protected void onDestroy() {

        // Cancelling before super.onDestroy stops the response listeners from running against an
        // activity that is being torn down.
        application.cancelVolleyRequest(TAG);

        super.onDestroy();
    }

    /**
     * Passes remainingCredits to the fragment as an argument under the "remainingCredits" key.
     */
    public void showNotAllowedCallerIdFragment(String remainingCredits) {

        FragmentManager currentFragmentManager = getSupportFragmentManager();
        NotAllowedCallerIdFragment fragment = new NotAllowedCallerIdFragment();
        Bundle b = new Bundle();
        b.putString("remainingCredits", remainingCredits);
        fragment.setArguments(b);
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.frame, fragment, "NotAllowedCallerIdFragment");
        // commitAllowingStateLoss lets the swap go through even when the network reply lands after
        // the activity has saved its state, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * Takes no arguments, unlike the not-allowed and confirmed screens, because a NOT_SET reply
     * carries no extra data.
     */
    public void showSetCallerIdFragment() {

        FragmentManager currentFragmentManager = getSupportFragmentManager();
        SetCallerIdFragment fragment = new SetCallerIdFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.frame, fragment, "SetCallerIdFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * Shown for SMS_SENT, when the next step is entering the code received by SMS.
     */
    public void showSetActivationCodeFragment() {

        FragmentManager currentFragmentManager = getSupportFragmentManager();
        SetActivationCodeFragment fragment = new SetActivationCodeFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.frame, fragment, "SetActivationCodeFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * The confirmed number arrives from the reply's callerId key and is handed to the fragment
     * under "phone".
     */
    public void showConfirmedCallerIdFragment(String phone) {

        FragmentManager currentFragmentManager = getSupportFragmentManager();
        ConfirmedCallerIdFragment fragment = new ConfirmedCallerIdFragment();
        Bundle b = new Bundle();
        b.putString("phone", phone);
        fragment.setArguments(b);
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.frame, fragment, "ConfirmedCallerIdFragment");
        ft.commitAllowingStateLoss();
    }
}
