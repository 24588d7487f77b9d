/*
 * Collects the SMS activation code. It focuses the field and toggles the keyboard. Next sends the
 * cookie and code to the confirmation endpoint and keeps the button disabled while the request is
 * out. A "success" of "true" makes CallerIdActivity show the confirmed screen with the phone
 * returned by the server. A wrong code shows a popup and re-enables Next, and Cancel goes back to
 * phone entry.
 */
package com.veldatro.android.fragments.callerid;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.CallerIdActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivationCodeFragment extends Fragment {
    public static final String TAG = "SetActivationCodeFragment";
    private EditText etCode;
    private Button bNext;
    private MyApplication application;

    public SetActivationCodeFragment() {
        application = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_set_activation_code_caller_id, container, false);
        etCode = (EditText) view.findViewById(R.id.code);
        etCode.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility, so it opens the keyboard only
        // if it was hidden. Nothing in this fragment hides it again.
        imm.toggleSoftInput(0, 0);

        bNext = (Button) view.findViewById(R.id.next);

        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallerIdActivity) getActivity()).showSetCallerIdFragment();
            }
        });

        return view;
    }

    private void onNextClicked() {
        // Disabling Next blocks duplicate submissions until an answer comes. Only the wrong-code
        // and network-error paths turn it back on.
        bNext.setEnabled(false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cookie", application.getCookie());
        params.put("code", etCode.getText().toString());

        MyApplication.getInstance().doSendRequest("/api/confirm-phone-number", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                // Like an error, the answer can arrive after detach.
                if (isAdded()) {
                    handleConfirmResponse(resp);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Next is re-enabled before the isAdded check, because the field stays usable even
                // after detach.
                bNext.setEnabled(true);
                if (isAdded()) {
                    Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getActivity());
                }
            }
        }, params, null);
    }

    private void handleConfirmResponse(String resp) {
        // Logs the raw body at debug level, and the empty-string prefix lets a null response print
        // as "null".
        Log.d("SetActivationCode", "" + resp);
        try {
            JSONObject response = new JSONObject(resp);
            // Boolean.valueOf is true only for the text "true" in any case, so a value such as "1"
            // or "yes" counts as a wrong code.
            Boolean success = Boolean.valueOf(response.getString("success"));
            if (success) {
                String phone = response.getString("phone");

                ((CallerIdActivity) getActivity()).showConfirmedCallerIdFragment(phone);
            } else {
                // This message is a fixed English string rather than a resource.
                Utils.showPopupMessage("Activation code is wrong", getActivity());
                bNext.setEnabled(true);
            }

        } catch (JSONException e) {
            // A malformed body or a missing "success" or "phone" field is logged; the button
            // stays disabled.
            e.printStackTrace();
        }
    }
}
