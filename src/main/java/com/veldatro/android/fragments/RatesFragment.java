/*
 * Shows the call rates kept by the application as a list, with the user's balance and a menu
 * button that both delegate to the fragment tagged "RootWorkFragment". Tapping a rate opens
 * RateDetailsActivity with that row's flag and name as extras.
 */
package com.veldatro.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.RateDetailsActivity;
import com.veldatro.android.adapters.RatesViewAdapter;
import com.veldatro.android.commons.RateItem;

public class RatesFragment extends Fragment
{
    private MyApplication application = MyApplication.getInstance();

    public static final String TAG = "RatesFragment";

    private ListView ratesListView;

    private RootWorkFragment rootWorkFragment;
    private Button balance;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_rates, container, false);
        super.onCreate(savedInstanceState);

        // Looked up once here; both the menu and the balance buttons call it, so that fragment
        // must be present when they are tapped.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        balance = (Button) view.findViewById(R.id.balance);
        // The balance text is set only when the view is built, so a later change shows only after
        // the view is created again.
        balance.setText(application.getUserData().getBalanceAsString());
        balance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rootWorkFragment.showEarnFragment();
            }
        });

        ratesListView = (ListView) view.findViewById(R.id.rates);
        ratesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                RateItem item = (RateItem) adapterView.getItemAtPosition(i);
                Log.d(TAG, item.toString());
                Intent intent = new Intent(application, RateDetailsActivity.class);
                // The flag value goes under the "isoName" key and the name under "countryName".
                intent.putExtra("isoName", item.getFlag());
                intent.putExtra("countryName", item.getName());
                startActivity(intent);
            }
        });

        // With no rates loaded, the list gets no adapter and keeps the visibility from the layout;
        // nothing here refreshes it once rates arrive.
        if (application.getRates() != null)
        {
            RatesViewAdapter adapter = new RatesViewAdapter(getActivity(), R.layout.list_item_rates, application.getRates());
            ratesListView.setAdapter(adapter);
            ratesListView.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
