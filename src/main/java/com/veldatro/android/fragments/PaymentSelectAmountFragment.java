/*
 * Lists the payment amounts held by the application, sorted as numbers, for a payment system
 * passed in through the fragment arguments. A tap turns the chosen label back into its amount and
 * swaps a MoneybookersFragment for that amount into root_frame. The fragment must be created
 * through newInstance, because onCreateView reads the "system" argument and fails without it. The
 * menu button goes back by putting a new PaymentSystemFragment into the same frame.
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

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.CustomArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaymentSelectAmountFragment extends Fragment
{
    private MyApplication application = MyApplication.getInstance();
    private FragmentManager currentFragmentManager;

    public static final String TAG = "PaymentSelectAmountFragment";

    private ListView list;

    enum PaymentSystem
    {
        PAYPAL,
        MONEYBOOKERS
    }

    /**
     * Stores the enum's name rather than the enum itself, so onCreateView can restore it with
     * PaymentSystem.valueOf; the framework keeps arguments when it recreates the fragment.
     */
    public static PaymentSelectAmountFragment newInstance(PaymentSystem system)
    {
        PaymentSelectAmountFragment fragment = new PaymentSelectAmountFragment();
        Bundle args = new Bundle();
        args.putString("system", system.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final PaymentSystem paymentSystem = PaymentSystem.valueOf(getArguments().getString("system"));

        View view = inflater.inflate(R.layout.fragment_payments_select_amount, container, false);

        currentFragmentManager = getActivity().getSupportFragmentManager();

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PaymentSystemFragment fragment = new PaymentSystemFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                // commitAllowingStateLoss lets the swap go through even after the activity has
                // saved its state, at the cost that the change may be lost if that state is
                // restored.
                ft.replace(R.id.root_frame, fragment, PaymentSystemFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        });


        // The labels are the map's values; sorting them makes the screen order independent of the
        // map's iteration order.
        final List<String> data = new ArrayList<>(application.getPaymentAmountToName().values());
        Collections.sort(data, new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                // Each label must parse as an integer, or Integer.valueOf throws; numeric
                // comparison puts "5" before "10", where plain string order would put "10" first.
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });

        CustomArrayAdapter adapter = new CustomArrayAdapter(R.layout.list_item_buy, getActivity(), data);

        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Reverse lookup: the key whose value equals the tapped label is turned into the
                // amount through its string form, so a label "10" stored under key 10 yields 10.
                int amount = Integer.valueOf(Utils.getKeyFromValue(application.getPaymentAmountToName(), data.get(position)).toString());
                // A tap navigates only for MONEYBOOKERS; for other systems the screen stays as it
                // is.
                if (paymentSystem == PaymentSystem.MONEYBOOKERS)
                {
                    MoneybookersFragment fragment = MoneybookersFragment.newInstance(amount);
                    FragmentTransaction ft = currentFragmentManager.beginTransaction();
                    ft.replace(R.id.root_frame, fragment, "MoneybookersFragment");
                    ft.commitAllowingStateLoss();
                }
            }
        });
        return view;
    }

}
