/*
 * Shows a payment page for one of three payment kinds inside a WebView. newInstance stores the
 * chosen Type's name in the arguments. onCreateView reads that name back, turns it into a
 * two-letter code and a title, and loads the server's payment page with the session cookie and
 * that code in the query string. The menu button leaves the page: it puts PaymentSystemFragment
 * into root_frame and then calls the activity's updateBalance.
 */
package com.veldatro.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;

import java.util.HashMap;
import java.util.Map;

public class YandexKassaFragment extends Fragment {
    public static final String TAG = "YandexKassaFragment";
    /**
     * The constant names are the values stored under the "type" argument and compared in
     * onCreateView.
     */
    public enum Type {
        CARD, YANDEXMONEY, WEBMONEY
    }

    private FragmentManager currentFragmentManager;
    private VeldatroMainActivity activity;

    private MyApplication application;

    private WebView webview;

    private RelativeLayout progressWrapper;

    String paymentType;

    /**
     * Passes the type through the arguments Bundle, which the framework keeps when it recreates
     * the fragment, so onCreateView can still read it.
     */
    public static YandexKassaFragment newInstance(Type type) {
        YandexKassaFragment myFragment = new YandexKassaFragment();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * The application singleton is taken here because this constructor also runs when the system
     * recreates the fragment.
     */
    public YandexKassaFragment(){
        application = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paypal, container, false);
        super.onCreate(savedInstanceState);

        activity = (VeldatroMainActivity) getActivity();
        currentFragmentManager = getActivity().getSupportFragmentManager();

        // getArguments is null if the fragment was built with the plain constructor instead of
        // newInstance, and this line then throws.
        paymentType = getArguments().getString("type");
        TextView title = (TextView) view.findViewById(R.id.title);
        // The match ignores case. For example, "YANDEXMONEY" becomes "PC" and "WEBMONEY" becomes
        // "WM", while "CARD" or any other value falls through to "AC".
        if (paymentType.equalsIgnoreCase(Type.YANDEXMONEY.name())) {
            paymentType = "PC";
            title.setText("Yandex Money");
        } else if (paymentType.equalsIgnoreCase(Type.WEBMONEY.name())) {
            paymentType = "WM";
            title.setText("WEBMONEY");
        } else {
            paymentType = "AC";
            title.setText("VISA/MASTERCARD");
        }

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentSystemFragment fragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "PaymentSystemFragment");
                // commitAllowingStateLoss lets the switch go ahead even after the activity has
                // saved its state, but the change may not survive a restore.
                ft.commitAllowingStateLoss();

                // Runs after the transaction is queued and passes null to the activity's
                // updateBalance.
                activity.updateBalance(null);
            }
        });

        progressWrapper = (RelativeLayout) view.findViewById(R.id.progressWrapper);
        webview = (WebView)view.findViewById(R.id.webview);
        // clearView is deprecated from API 18, so it is only called on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webview.clearView();
        }
        // With JavaScript on and caching off, the page is fetched fresh from the server on every
        // load.
        WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setDomStorageEnabled(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
            settings.setGeolocationEnabled(false);
//          Преобразуем в Map ключ-значение
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", application.getCookie());
//          Загружаем страничку
            webview.loadUrl(application.SERVER + "/api/yandexkassa?cookie="+application.getCookie()+"&type="+paymentType);

        // The client is set after loadUrl has been called, and it handles the links the page
        // navigates to from then on.
        webview.setWebViewClient(new WebViewClient()
        {

            // Every link followed from the page loads in this same WebView, not in an outside
            // browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return false;
            }
        });

        return view;
    }
}
