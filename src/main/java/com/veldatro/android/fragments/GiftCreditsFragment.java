/*
 * Lets a signed-in user send part of their credit balance to another user and shows the user's own
 * id. onCreateView reads the cached balance and picks a layout: below 31 only the id panel
 * appears, otherwise the send form is wired to onSendClick. A send runs validate, then posts the
 * session cookie, recipient and amount to the server. processSendResponse reads the JSON
 * "response" field; on "success" it lowers the cached balance, clears the form and hides the
 * keyboard. The back control and the back key both return to settings through the RootWorkFragment
 * found by tag.
 */
package com.veldatro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.listeners.OnBackPressedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftCreditsFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "GiftCreditsFragment";
    /**
     * Found by its tag in onCreateView; both back routes call showSettingsFragment on it.
     */
    private RootWorkFragment rootWorkFragment;
    /**
     * The two input fields are assigned only in the send-form branch, so they stay null when the
     * balance was below 31 when the view was built.
     */
    private EditText edAmount;
    private EditText edTo;
    private RelativeLayout coordinator;
    private MyApplication application = MyApplication.getInstance();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_gift_credits, container, false);
        super.onCreate(savedInstanceState);

        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.showSettingsFragment();
            }
        });

        coordinator = (RelativeLayout) view.findViewById(R.id.coordinator);

        // For example, a balance of 30 shows only the id panel (wrap1), while 31 shows the send
        // form (wrap). Both branches put the same referral id text into different TextViews.
        if (application.getUserData().getBalance() < 31) {

            view.findViewById(R.id.wrap).setVisibility(View.GONE);
            view.findViewById(R.id.wrap1).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.gift_your_id)).setText(getString(R.string.gift_your_id, application.getUserData().getReferalId()));
        } else {

            view.findViewById(R.id.wrap).setVisibility(View.VISIBLE);
            view.findViewById(R.id.wrap1).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.your_id)).setText(getString(R.string.gift_your_id, application.getUserData().getReferalId()));

            edAmount = (EditText) view.findViewById(R.id.amount);
            edTo = (EditText) view.findViewById(R.id.to);
            view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClick();
                }
            });
        }

        return view;
    }

    /**
     * Sends nothing unless validate passes. The recipient and amount are trimmed before they go to
     * /api/send-credits through the shared application request helper.
     */
    private void onSendClick() {

        if (validate()) {

            Map<String, String> params = new HashMap<>();
            params.put("cookie", application.getCookie());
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
                    // Any Volley error, including a server error status, is reported as a lost
                    // connection. It can arrive after the fragment is detached, without resources.
                    if (isAdded()) {
                        Utils.showPopupMessage(getString(R.string.no_internet_connection), coordinator.getContext());
                    }
                }
            }, params, null);
        }
    }

    /**
     * Any "response" value other than "success" shows the failure message and changes no state.
     */
    private void processSendResponse(String resp) {
        Log.d(TAG, "resp " + resp);
        try {
            JSONObject json = new JSONObject(resp);
            String response = json.getString("response");
            int message = R.string.gift_fail;
            if (response.equals("success")) {
                message = R.string.gift_success;

                // Reads the amount from the field again when the reply arrives. For example, a
                // balance of 100 and "40" leaves 60. Only the local cached value changes here.
                application.getUserData().setBalance(application.getUserData().getBalance() - (new Integer(edAmount.getText().toString().trim())));
                edAmount.getText().clear();
                edTo.getText().clear();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard can only be hidden through the window token of a focused view, so
                // nothing is done when no view has focus.
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                edAmount.clearFocus();
                edTo.clearFocus();
            }
            Utils.showPopupMessage(getString(message), coordinator.getContext());
        } catch (Exception ex) {
            // A body that is not JSON or lacks "response" is a failure too.
            if (isAdded()) {
                Utils.showPopupMessage(getString(R.string.gift_fail), coordinator.getContext());
            }
        }
    }

    /**
     * Checks in order and stops at the first failure, showing one popup: balance below 31, empty
     * amount, amount not a whole number or below 30, then empty recipient. For example, "29" gives
     * the minimum-transfer message, "abc" makes new Integer throw NumberFormatException (a
     * RuntimeException) and gives the empty-amount message, and "30" with a recipient returns
     * true.
     */
    private boolean validate() {

        boolean result = false;
        if (application.getUserData().getBalance() < 31) {
            Utils.showPopupMessage(getString(R.string.min_gift), coordinator.getContext());
        } else {

            // This emptiness test uses untrimmed text. An amount of only spaces passes it, trims
            // to "" below, fails to parse and gets the empty-amount message.
            if (edAmount.getText().toString().isEmpty()) {
                Utils.showPopupMessage(getString(R.string.gift_credits_amount_not_empty), coordinator.getContext());
            } else {
                try {
                    // An amount needing more than int range also throws NumberFormatException and
                    // lands in the catch.
                    Integer sum = new Integer(edAmount.getText().toString().trim());
                    if (sum < 30) {
                        Utils.showPopupMessage(getString(R.string.gift_min_transfer), coordinator.getContext());
                        return result;
                    }
                } catch (RuntimeException e) {
                    Utils.showPopupMessage(getString(R.string.gift_credits_amount_not_empty), coordinator.getContext());
                    return result;
                }
                if (edTo.getText().toString().isEmpty()) {
                    Utils.showPopupMessage(getString(R.string.gift_user_id_not_empty), coordinator.getContext());
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        rootWorkFragment.showSettingsFragment();
    }

    /**
     * Hides the keyboard when the screen stops, if a view still has focus, so it does not stay
     * open over the next screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
