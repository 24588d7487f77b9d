/*
 * Lists the in-app products held by the main activity and starts a purchase when one is tapped.
 * onCreateView builds the list from the activity's SKU list and picks which wrapper to show. A tap
 * goes to onItemClicked, which asks the server for an order id using the session cookie. The reply
 * reaches handleGetOrderResponse, which passes the product id and that order id to the activity's
 * billing processor. The menu button replaces this screen with PaymentSystemFragment in the root
 * frame.
 */
package com.veldatro.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.SkuDetails;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.GoogleSkuDetailsListViewAdapter;
import com.veldatro.android.commons.CrashlyticsLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewGoogleWalletFragment extends Fragment {
    public static final String TAG = "NewGoogleWalletFragment";
    /**
     * Read once when the fragment is constructed; it supplies the session cookie sent with each
     * order request.
     */
    private MyApplication application = MyApplication.getInstance();
    private VeldatroMainActivity activity;
    private FragmentManager currentFragmentManager;
    private ListView list;
    private RelativeLayout progressWrapper;
    private RelativeLayout emptyWrapper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_buy, container, false);
        activity = (VeldatroMainActivity) getActivity();
        // The activity's support manager is used, so the menu click below replaces what sits in
        // the activity's root_frame.
        currentFragmentManager = getActivity().getSupportFragmentManager();
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentSystemFragment fragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "PaymentSystemFragment");
                // commitAllowingStateLoss lets the swap go through even after the activity state
                // has been saved, at the cost of the transaction being dropped if the activity is
                // recreated.
                ft.commitAllowingStateLoss();
            }
        });
        list = (ListView) view.findViewById(R.id.list);
        progressWrapper = (RelativeLayout) view.findViewById(R.id.progressWrapper);
        emptyWrapper = (RelativeLayout) view.findViewById(R.id.emptyWrapper);
        GoogleSkuDetailsListViewAdapter adapter;
        // The adapter is built from the activity's list even when that list is null or empty; the
        // check below only decides which wrapper is visible.
        adapter = new GoogleSkuDetailsListViewAdapter(activity, R.layout.list_item_buy, activity.getSkuDetailsList());
        list.setAdapter(adapter);
        // With a null or empty list the spinner is hidden and the empty message shown, and the
        // list's own visibility is left as laid out. Otherwise the list is shown and the spinner
        // hidden, and emptyWrapper keeps its layout visibility.
        if (activity.getSkuDetailsList() == null || activity.getSkuDetailsList().isEmpty()) {
            progressWrapper.setVisibility(View.GONE);
            emptyWrapper.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            progressWrapper.setVisibility(View.GONE);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClicked(adapterView, position);
            }
        });

        return view;
    }

    /**
     * Runs once per tap. The SkuDetails is read by position from the adapter view and kept in a
     * final local, so the asynchronous reply can still reach it.
     */
    private void onItemClicked(AdapterView<?> adapterView, int position) {
        final SkuDetails item = (SkuDetails) adapterView.getItemAtPosition(position);
        CrashlyticsLogger.log("Start request for get orderId google wallet");
        CrashlyticsLogger.logEvent("GoogleWalletClicked", null);
        Map<String, String> params = new HashMap<>();
        params.put("cookie", this.application.getCookie());
        // The request is asynchronous and its last two arguments are null. Any Volley error,
        // whatever its cause, is shown to the user as the no-connection message.
        MyApplication.getInstance().doSendRequest("/api/get-google-wallet-payment-order",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        handleGetOrderResponse(resp, item);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), activity);

                    }
                }, params, null);
    }

    /**
     * Expects a JSON object with a string orderId. For example, a body of {"orderId":"42"} leads
     * to purchase(activity, productId, "42"). A body that is not JSON or has no orderId throws,
     * and that exception is rethrown unchecked.
     */
    private void handleGetOrderResponse(String resp, SkuDetails item) {
        try {
            JSONObject jsonObject = new JSONObject(resp);
            String orderId = jsonObject.getString("orderId");
            activity.getGoogleBillingProcessor().purchase(activity, item.productId, orderId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
