/*
 * Shows the payment page for a chosen amount inside an in-app WebView. newInstance stores the
 * amount in the arguments and logs a click event. onCreateView reads the amount back, clears the
 * WebView's history, form data and cache, and loads the server's moneybookers view with the
 * session cookie and amount in the query. The back control asks the main activity to update the
 * balance and replaces the root frame with a new PaymentSystemFragment.
 */
package com.veldatro.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.commons.CrashlyticsLogger;

public class MoneybookersFragment extends Fragment {

    public static final String TAG = "MoneybookersFragment";
    private VeldatroMainActivity activity;
    private WebView webview;
    private FragmentManager currentFragmentManager;
    private MyApplication application = MyApplication.getInstance();

    public static MoneybookersFragment newInstance(int amount) {

        MoneybookersFragment fragment = new MoneybookersFragment();
        Bundle args = new Bundle();
        args.putInt("amount", amount);

        fragment.setArguments(args);

        // The event is logged when the fragment is created, before it is shown.
        CrashlyticsLogger.logEvent("MoneyBookersClicked", null);

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of 5 applies only when the arguments lack the key; newInstance always sets
        // it.
        final int amount = getArguments().getInt("amount", 5);

        View view = inflater.inflate(R.layout.fragment_paypal, container, false);

        activity = (VeldatroMainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.updateBalance(null);
                PaymentSystemFragment paymentSystemFragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, paymentSystemFragment, "PaymentSystemFragment");
                // commitAllowingStateLoss lets the replace go ahead even after the activity has
                // saved its state; the change may then be lost if that state is restored.
                ft.commitAllowingStateLoss();
            }
        });

        webview = (WebView) view.findViewById(R.id.webview);

        // JavaScript is turned on for the loaded page. Cookie acceptance is switched on for the
        // app-wide CookieManager, not just this view.
        webview.getSettings().setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);

        // Returning false keeps every link the page opens inside this WebView instead of passing
        // it to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // The session is passed, encoded, as a query parameter rather than as a WebView cookie.
        webview.loadUrl(MyApplication.SERVER + "/api/create-moneybookers-view?cookie=" + Uri.encode(application.getCookie()) + "&amount=" + amount);

        return view;
    }
}
