/*
 * Builds the payment-method chooser: each button replaces the content of root_frame with the
 * screen for that method, and the menu button hands control to the fragment tagged
 * "RootWorkFragment". Which buttons show depends first on the user's Moneybookers and wallet flags
 * and then on the app's language string. The language step runs last, so it overrides the flag
 * step for the Skrill button. Every screen switch uses commitAllowingStateLoss on the activity's
 * support fragment manager.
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

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;

public class PaymentSystemFragment extends Fragment
{
    private MyApplication application = MyApplication.getInstance();
    private FragmentManager currentFragmentManager;
    /**
     * Found by tag when the view is created; the menu button calls into it, so a fragment tagged
     * "RootWorkFragment" must exist in the activity's manager by the time the button is tapped.
     */
    private RootWorkFragment rootWorkFragment;

    public static final String TAG = "PaymentSystemFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_payment_systems, container, false);

        currentFragmentManager = getActivity().getSupportFragmentManager();
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        // A disabled method is hidden and gets no click listener; an enabled one keeps the
        // visibility set in the layout.
        if (!application.getUserData().isMoneybookersEnabled())
        {
            view.findViewById(R.id.skrill).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.skrill).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the amount list for Moneybookers; that screen's menu button leads back
                    // to a fresh PaymentSystemFragment.
                    PaymentSelectAmountFragment fragment = PaymentSelectAmountFragment.newInstance(PaymentSelectAmountFragment.PaymentSystem.MONEYBOOKERS);
                    FragmentTransaction ft = currentFragmentManager.beginTransaction();
                    ft.replace(R.id.root_frame, fragment, PaymentSelectAmountFragment.TAG);
                    ft.commitAllowingStateLoss();
                }
            });
        }

        // Same pattern as Skrill, driven by the wallet flag.
        if (!application.getUserData().isWalletEnabled())
        {
            view.findViewById(R.id.gw).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.gw).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NewGoogleWalletFragment fragment = new NewGoogleWalletFragment();
                    FragmentTransaction ft = currentFragmentManager.beginTransaction();
                    ft.replace(R.id.root_frame, fragment, "NewGoogleWalletFragment");
                    ft.commitAllowingStateLoss();
                }
            });
        }

        view.findViewById(R.id.voucher).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VoucherFragment fragment = new VoucherFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "VoucherFragment");
                ft.commitAllowingStateLoss();
            }
        });

        view.findViewById(R.id.webmoney).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The three Yandex-based buttons open the same fragment class under the same tag
                // and differ only in the Type passed to newInstance.
                YandexKassaFragment fragment = YandexKassaFragment.newInstance(YandexKassaFragment.Type.WEBMONEY);
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "YandexKassaFragment");
                ft.commitAllowingStateLoss();
            }
        });

        view.findViewById(R.id.yandexmoney).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YandexKassaFragment fragment = YandexKassaFragment.newInstance(YandexKassaFragment.Type.YANDEXMONEY);
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "YandexKassaFragment");
                ft.commitAllowingStateLoss();
            }
        });

        view.findViewById(R.id.yandexcard).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YandexKassaFragment fragment = YandexKassaFragment.newInstance(YandexKassaFragment.Type.CARD);
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "YandexKassaFragment");
                ft.commitAllowingStateLoss();
            }
        });

        // R.string.lang is resolved from the resources for the current locale, so this branch
        // follows the device language. For "ru" the three Yandex-based buttons are forced visible,
        // and Skrill with its skrill_line view is hidden even when Moneybookers is enabled.
        // Otherwise only the _line views of the Yandex-based rows are hidden, and those buttons
        // keep their layout visibility.
        if (getActivity().getResources().getString(R.string.lang).equals("ru"))
        {
            view.findViewById(R.id.webmoney).setVisibility(View.VISIBLE);
            view.findViewById(R.id.yandexmoney).setVisibility(View.VISIBLE);
            view.findViewById(R.id.yandexcard).setVisibility(View.VISIBLE);

            view.findViewById(R.id.skrill).setVisibility(View.GONE);
            view.findViewById(R.id.skrill_line).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.webmoney_line).setVisibility(View.GONE);
            view.findViewById(R.id.yandexmoney_line).setVisibility(View.GONE);
            view.findViewById(R.id.yandexcard_line).setVisibility(View.GONE);
        }

        return view;
    }

}
