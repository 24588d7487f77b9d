/*
 * Collects the phone number to use as caller ID. Next sends the cookie and number to the endpoint
 * that texts a confirmation code, with the button disabled until an answer comes. A "result" of
 * "true" makes CallerIdActivity move on to code entry. Anything else re-enables Next and asks for
 * the number again. The keyboard is toggled open when the view is built and hidden in
 * onDestroyView.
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

public class SetCallerIdFragment extends Fragment {
    public static final String TAG = "SetCallerIdFragment";
    private EditText etPhone;
    private Button bNext;
    private MyApplication application;

    public SetCallerIdFragment() {
        application = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_set_caller_id, container, false);
        etPhone = (EditText) view.findViewById(R.id.phone);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard open for phone entry. onDestroyView hides it again.
        imm.toggleSoftInput(0, 0);

        // Next is the only control here, so a number can only be submitted through onNextClicked.
        bNext = (Button) view.findViewById(R.id.next);

        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        return view;
    }

    private void onNextClicked() {
        // Stays disabled until the server answers, which prevents several SMS requests from one
        // double tap.
        bNext.setEnabled(false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cookie", application.getCookie());
        // The number is sent as typed, with no formatting or check on the device.
        params.put("phone", etPhone.getText().toString());

        application.doSendRequest("/api/send-sms-confirmation-code", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                // Like an error, the answer can arrive after detach.
                if (isAdded()) {
                    handleSendCodeResponse(resp);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Next is re-enabled before the isAdded check, so the button works again even when
                // no popup can be shown.
                bNext.setEnabled(true);
                if (isAdded()) {
                    Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getActivity());
                }
            }
        }, params, null);
    }

    private void handleSendCodeResponse(String resp) {
        // Passing the body straight to Log.d means a null response would throw here before
        // parsing.
        Log.d(TAG, resp);
        try {
            JSONObject response = new JSONObject(resp);
            // This endpoint reports its outcome under "result", while the code-confirmation
            // endpoint uses "success". Only the text "true", in any case, counts as success.
            Boolean success = Boolean.valueOf(response.getString("result"));

            if (success) {
                ((CallerIdActivity) getActivity()).showSetActivationCodeFragment();
            } else {
                bNext.setEnabled(true);
                // A refusal, for example an unsupported number, reuses the enter-phone-number
                // prompt and leaves the typed text in place.
                Utils.showPopupMessage(getString(R.string.enter_phone_number), getActivity());
            }
        } catch (JSONException e) {
            // A malformed body or a missing "result" field is logged; the button stays disabled.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard opened in onCreateView, while the view still has its window.
        // etPhone is null if the view was never created.
        if (etPhone != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
        }
    }
}
