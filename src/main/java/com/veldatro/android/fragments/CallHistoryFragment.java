/*
 * Shows the call history screen: a balance button, a menu button and a list of recent calls.
 * onCreateView inflates the layout and finds the RootWorkFragment by its tag. It forwards menu,
 * balance and row clicks to that fragment. It reads up to 100 recent calls from the database on
 * the calling thread and binds them through RecentListAdapter. The same list instance backs both
 * the adapter and the row click handler, so a list position maps directly to its CallHistory.
 */
package com.veldatro.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldatro.android.CallHistory;
import com.veldatro.android.DataBaseHelper;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.adapters.RecentListAdapter;

import java.util.List;

public class CallHistoryFragment extends Fragment {
    public static final String TAG = "CallHistoryFragment";

    private VeldatroMainActivity activity;
    private DataBaseHelper dataBaseHelper;
    private RootWorkFragment rootWorkFragment;
    private List<CallHistory> callHistoryList;
    private RecentListAdapter adapter;
    private ListView lvMain;
    private ProgressBar progress;
    private TextView tvEmpty;
    private Button balance;


    private MyApplication application = MyApplication.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        super.onCreate(savedInstanceState);
        activity = ((VeldatroMainActivity) getActivity());

        // Looked up by the tag "RootWorkFragment". The click handlers below depend on that
        // fragment having been added under this tag.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        //Fill data
        balance = (Button) view.findViewById(R.id.balance);
        // The balance text is read once here, so it reflects the user data at the time the view
        // was created.
        balance.setText(application.getUserData().getBalanceAsString());

        balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootWorkFragment.showEarnFragment();
            }
        });
        lvMain = (ListView) view.findViewById(R.id.list);
        //List view here
        dataBaseHelper = new DataBaseHelper(activity.getApplicationContext());
        // The query runs each time the view is created, so the list is a snapshot that is reloaded
        // whenever the view is recreated.
        callHistoryList = dataBaseHelper.getAllCallHistory();
        adapter = new RecentListAdapter(activity.getApplicationContext(),
                R.layout.call_history_list_item, callHistoryList);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CallHistory item = callHistoryList.get(position);
                rootWorkFragment.showCallFragment(item.getPhone());

            }
        });

        progress = (ProgressBar) view.findViewById(R.id.progress);
        tvEmpty = (TextView) view.findViewById(R.id.empty);
        // Loading has already finished by this point, so the progress bar is hidden at once.
        // Either the list or the empty-state text is then shown, depending on whether any rows
        // came back.
        progress.setVisibility(View.GONE);

        if (callHistoryList != null && !callHistoryList.isEmpty()) {
            lvMain.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }

        return view;
    }


}
