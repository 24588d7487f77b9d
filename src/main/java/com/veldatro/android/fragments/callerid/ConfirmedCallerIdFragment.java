/*
 * Shows the phone number that was confirmed as caller ID, read from the "phone" argument. OK
 * finishes the host activity. The text view asks the server to reset the caller ID with the
 * session cookie; any successful answer makes CallerIdActivity show the phone-entry screen again,
 * and a failure shows a no-connection popup.
 */
package com.veldatro.android.fragments.callerid;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.CallerIdActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;

import java.util.HashMap;
import java.util.Map;

public class ConfirmedCallerIdFragment extends Fragment {
    public static final String TAG = "ConfirmedCallerIdFragment";
    private MyApplication application;

    public ConfirmedCallerIdFragment() {
        application = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_confirmed_caller_id, container, false);
        Bundle bundle = getArguments();
        TextView tv = (TextView) view.findViewById(R.id.phone);
        // Needs arguments holding "phone". getArguments returns null when none were set, and this
        // line then throws.
        tv.setText(bundle.getString("phone"));
        view.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * The response body is never read, so every successful reply counts as a completed reset.
     */
    private void onCancelClicked() {
        Map<String, String> params = new HashMap<>();
        params.put("cookie", application.getCookie());
        MyApplication.getInstance().doSendRequest("/api/reset-caller-id", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                // Like an error, the answer can arrive after detach.
                if (isAdded()) {
                    ((CallerIdActivity) getActivity()).showSetCallerIdFragment();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getResources needs an attached fragment, so a late error shows nothing once the
                // screen is gone.
                if (isAdded()) {
                    Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getActivity());
                }
            }
        }, params, null);
    }
}
