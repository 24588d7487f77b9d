/*
 * Shows the buy items held by the main activity and, when one is tapped, fetches an order id from
 * the server and starts the in-app billing purchase for that item's SKU. onCreateView builds the
 * list and wires each tap to onItemClicked. onItemClicked sends the order request, and its success
 * listener calls handleGetOrderResponse, which asks the activity's billing service for a buy
 * intent. If the item is already purchased but not consumed, consumePurchases consumes the owned
 * purchases and the handler runs again with the same response. The purchase result comes back to
 * the activity, matched by its request code, while a menu button swaps this fragment for
 * PaymentSystemFragment.
 */
package com.veldatro.android.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.BuyListViewAdapter;
import com.veldatro.android.commons.BuyItem;
import com.veldatro.android.commons.CrashlyticsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown as the google wallet payment system
 */
public class GoogleWalletFragment extends Fragment {

    public final static String TAG = "GoogleWalletFragment";
    private VeldatroMainActivity activity;
    private FragmentManager currentFragmentManager;
    private ListView list;
    /**
     * Taken from the application singleton when the fragment is constructed; it supplies the
     * session cookie sent with the order request.
     */
    private MyApplication application = MyApplication.getInstance();
    private RelativeLayout progressWrapper;
    private RelativeLayout emptyWrapper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_buy, container, false);
        activity = (VeldatroMainActivity) getActivity();
        // Kept in a field so the menu click listener can later replace the content of root_frame.
        currentFragmentManager = getActivity().getSupportFragmentManager();
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PaymentSystemFragment fragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "PaymentSystemFragment");
                // Commits even after the activity state has been saved, so the switch is not
                // refused then, though it may be lost if the state is restored.
                ft.commitAllowingStateLoss();
            }
        });
        list = (ListView)view.findViewById(R.id.list);
        progressWrapper = (RelativeLayout) view.findViewById(R.id.progressWrapper);
        emptyWrapper = (RelativeLayout) view.findViewById(R.id.emptyWrapper);

        // Populate the list adapter from the buy items
        BuyListViewAdapter adapter = new BuyListViewAdapter(activity, R.layout.list_item_buy,
                activity.getBuyItems());
        list.setAdapter(adapter);
        // The progress view is hidden in both branches because the items come already loaded from
        // the activity. Only the choice between the list and the empty view depends on the items,
        // and null counts as empty.
        if (activity.getBuyItems() != null && !activity.getBuyItems().isEmpty()) {
            list.setVisibility(View.VISIBLE);
            progressWrapper.setVisibility(View.GONE);
        } else {
            progressWrapper.setVisibility(View.GONE);
            emptyWrapper.setVisibility(View.VISIBLE);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                onItemClicked(adapterView, position);
            }
        });
        return view;
    }

    private void onItemClicked(final AdapterView<?> adapterView, final int position) {
        // The cast holds because the adapter was built from the activity's buy items. The item is
        // final so the network callback can still use it.
        final BuyItem item = (BuyItem) adapterView.getItemAtPosition(position);
        // log events
        CrashlyticsLogger.log("Start request for get orderId google wallet");
        CrashlyticsLogger.logEvent("GoogleWalletClicked", null);

        // send request to get order id
        Map<String, String> params = new HashMap<String, String>();
        // The session cookie is the only parameter sent with the order request.
        params.put("cookie", application.getCookie());
        MyApplication.getInstance().doSendRequest("/api/get-google-wallet-payment-order",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        handleGetOrderResponse(response, item);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Any network or server error is shown to the user as a lost connection,
                        // and no retry is made.
                        Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), activity);
                    }
                }, params, null);
    }

    /**
     * Handles received server response for request get order id
     * @param response server response containing the order id
     * @param item item to be purchased
     */
    private void handleGetOrderResponse(final String response, final BuyItem item) {
        Log.d(TAG, response);
        // parse and open dialog for purchase
        try {
            JSONObject json = new JSONObject(response);
            // getString throws if the field is missing, and that lands in the catch below.
            String orderId = json.getString("orderId");
            // The server's order id is passed as the last argument, the developer payload of the
            // billing API, together with the item's SKU and the inapp type.
            Bundle buyIntentBundle = activity.getGoogleWalletBillingService().
                    getBuyIntent(3, activity.getPackageName(),
                            item.getSku(), "inapp", orderId);
            Integer rc = buyIntentBundle.getInt("RESPONSE_CODE");
            Log.d(TAG, "Have response code from inApp purchase " + rc);
            // For example, a first call that gets 7 consumes the owned purchases and calls this
            // method again with the same server response. If that second call gets 0, it goes on
            // to launch the buy intent.
            if (rc == 7) {
                // The item is already purchased but not consumed
                Log.d(TAG, "Have response code 7 (not consumed, " +
                        "trying to consume items)");
                // consume
                consumePurchases();
                handleGetOrderResponse(response, item);
                return;
            } else if (rc != 0) {
                throw new RuntimeException("Invalid response " +
                        "code " + rc);
            }
            // Read only after code 0, when the bundle carries the intent that opens the billing
            // purchase screen.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code is how the activity's onActivityResult recognises the purchase
            // result.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    VeldatroMainActivity.REQUEST_GOOGLE_WALLET, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Every failure here is rethrown unchecked from inside the Volley listener, whether
            // from JSON parsing, the remote call or a bad code.
            throw new RuntimeException(e);
        }
    }

    /**
     * Consumes the purchases that the billing service reports as owned for the inapp type, so an
     * item that got code 7 can be bought again.
     */
    private void consumePurchases() throws RemoteException, JSONException {
        try {
            // Get all items that we own
            Bundle ownedItems = activity.getGoogleWalletBillingService().
                    getPurchases(3, activity.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.d(TAG, "Get response code from getPurchases " + response);
            // On a non-zero code nothing is consumed and the method returns without error.
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                Log.d(TAG, "Iterating over purchaseDataList, length " + purchaseDataList.size());
                for (String purchaseData : purchaseDataList) {
                    // consume each of purchased items
                    Log.d(TAG, "Have purchase to be consumed -  " + purchaseData);
                    // Each entry is a JSON string whose purchaseToken names the purchase to
                    // consume.
                    JSONObject purchaseJson = new JSONObject(purchaseData);
                    // get purchase token
                    String purchaseToken = purchaseJson.getString("purchaseToken");
                    // Tokens are consumed in list order, and the result of each consume call is
                    // not checked.
                    activity.getGoogleWalletBillingService().
                            consumePurchase(3, activity.getPackageName(), purchaseToken);
                }
            }
        }catch (Exception e) {
            // Wrapped unchecked, in the same way as failures in handleGetOrderResponse.
            throw new RuntimeException(e);
        }
    }
}
