/*
 * Shows a server-built payment page for a chosen amount inside a WebView. newInstance stores the
 * amount in the arguments and onCreateView reads it back. Before loading the page from the session
 * cookie and that amount, onCreateView clears the WebView's history, form data and cache. The menu
 * button asks for a balance update without a handler and then returns to PaymentSystemFragment.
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
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;

public class PayPalFragment extends Fragment {
    public static final String TAG = "PayPalFragment";
    private MyApplication application = MyApplication.getInstance();
    private VeldatroMainActivity activity;
    private FragmentManager currentFragmentManager;
    private WebView webview;
    private RootWorkFragment rootWorkFragment;

    /**
     * The amount is kept in the fragment arguments, so it survives when the framework recreates
     * the fragment.
     */
    public static PayPalFragment newInstance(int amount) {
        PayPalFragment f = new PayPalFragment();
        Bundle args = new Bundle();
        args.putInt("amount", amount);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 5 when the arguments hold no amount. getArguments returns null when the
        // fragment was made with the plain constructor instead of newInstance.
        int amount = getArguments().getInt("amount", 5);
        final View view = inflater.inflate(R.layout.fragment_paypal, container, false);
        activity = (VeldatroMainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();
        this.rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null asks for a balance update with no handler to report back to.
                activity.updateBalance(null);
                PaymentSystemFragment fragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "PaymentSystemFragment");
                ft.commitAllowingStateLoss();
            }
        });
        webview = (WebView) view.findViewById(R.id.webview);
        // JavaScript and cookies are enabled for the page loaded below.
        webview.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // History, form data and cache are cleared before each load, so the new payment page does
        // not reuse earlier content.
        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);
        // For example, an amount of 10 gives SERVER + "/api/create-payapal-view?cookie=" + the
        // session cookie + "&amount=10".
        String url = MyApplication.SERVER + "/api/create-payapal-view?cookie=" + this.application.getCookie() + "&amount=" + amount;
        webview.loadUrl(url);

        return view;
    }
}
