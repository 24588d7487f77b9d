/*
 * Shows the user's call history as a paged list from the server, thirty entries per request.
 * getCallHistory posts the cookie, the limit and the page counter. The first page builds the
 * adapter and installs a scroll listener; later pages are added to the same list.
 * ComparisonWithContacts replaces nickname and avatar with those from the device contacts, matched
 * by phone number. A tap opens a details fragment, and a long press asks for confirmation and then
 * calls deleteCallHistoryItem, which removes the row only after the server answers. Both paths
 * change the shared callHistories list that backs the adapter, then notify it.
 */
package com.veldatro.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.CallHistoryListAdapter;
import com.veldatro.android.commons.CallHistoryJsonParser;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.domain.CallHistoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NewCallHistoryFragment extends Fragment {

    public static final String TAG = "NewCallHistoryFragment";
    private TextView tvEmpty;
    private ListView lvMain;
    private ProgressBar progress;
    private RootWorkFragment rootWorkFragment;
    private CallHistoryListAdapter adapter;
    /**
     * The adapter is built on this list. Page 1 replaces it, and later pages add to it in place,
     * so notifyDataSetChanged is enough to show new rows.
     */
    private List<CallHistoryView> callHistories = new ArrayList<>();
    private MyApplication application = MyApplication.getInstance();
    /**
     * Sent under the "offset" key. It starts at 1 and goes up by one for each load the scroll
     * listener starts.
     */
    private Integer page = 1;
    /**
     * The row count at which the last scroll-triggered load started. onScroll fires many times at
     * the same spot, and this stops it from asking for the next page more than once.
     */
    private int preLast;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_history, container, false);

        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");


        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });

        lvMain = (ListView) view.findViewById(R.id.list);

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position indexes callHistories directly, because the adapter shows that same
                // list.
                final CallHistoryView callHistory = callHistories.get(position);

                final CallHistoryDetailsFragment frCallDetails = CallHistoryDetailsFragment.newInstance(callHistory.getId(), callHistory.getPhone(), callHistory.getAvatar(), callHistory.getNickName(), callHistory.getDownloadUrl());
                FragmentTransaction ft = rootWorkFragment.getFragmentManager().beginTransaction();
                ft.replace(R.id.root_frame, frCallDetails, "CallHistoryDetailsFragment");
                ft.commitAllowingStateLoss();
            }
        });

        lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteDialog(position);
                return true;
            }
        });

        progress = (ProgressBar) view.findViewById(R.id.progress);
        tvEmpty = (TextView) view.findViewById(R.id.empty);
        // The first page is requested as soon as the view is built.
        getCallHistory();

        return view;
    }

    private void deleteDialog(final int position) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.delete);
        dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The position is captured when the dialog opens; the row it names then is the one
                // removed when the server answers.
                deleteCallHistoryItem("" + callHistories.get(position).getId(), position, dialog);
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialogBuilder.create().show();
    }

    public void getCallHistory() {
        progress.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("cookie", application.getCookie());
        params.put("limit", "30");
        params.put("offset", String.valueOf(page));

        MyApplication.getInstance().doSendRequest("/api/call-history", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                progress.setVisibility(View.GONE);
                try {

                    // A null or "null" body, or one that is not a list of calls, leaves the list
                    // untouched; only the spinner is hidden.
                    if (resp != null && !resp.equalsIgnoreCase("null")) {
                        CallHistoryJsonParser parser = new CallHistoryJsonParser();
                        List<CallHistoryView> data = parser.parse(new JSONArray(resp));

                        // Whether rows are added or replaced depends only on the page counter.
                        // Page 1 also makes a new adapter and a new scroll listener.
                        if (page > 1) {
                            callHistories.addAll(ComparisonWithContacts(data));
                            adapter.notifyDataSetChanged();
                        } else {
                            callHistories = ComparisonWithContacts(data);
                            adapter = new CallHistoryListAdapter(getActivity(), callHistories);
                            lvMain.setAdapter(adapter);

                            // Load the next page once the end of the list becomes visible
                            lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                }

                                @Override
                                public void onScroll(AbsListView listView, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {

                                    // For example, with first=20, visible=10 and total=30,
                                    // lastItem is 30, which equals the total. If preLast is not
                                    // 30, it becomes 30, page goes from 1 to 2 and a request
                                    // starts. Later events at the bottom see preLast == 30 and do
                                    // nothing until new rows raise the total.
                                    final int lastItem = firstVisibleItem + visibleItemCount;
                                    if (lastItem == totalItemCount) {
                                        if (preLast != lastItem) {
                                            preLast = lastItem;
                                            page++;
                                            getCallHistory();
                                        }
                                    }
                                }
                            });

                            // The empty-state text is decided only for the first page; a later
                            // empty page just adds no rows.
                            if (data != null && !data.isEmpty()) {
                                lvMain.setVisibility(View.VISIBLE);
                            } else {
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.setVisibility(View.GONE);
                        if (isAdded()) {
                            Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getContext());
                        }
                    }
                },
                params, null);
    }

    /**
     * Changes the entries in place and returns the same list. An entry whose phone string is not
     * an exact key in the contacts map keeps the values from the server.
     */
    public static List<CallHistoryView> ComparisonWithContacts(List<CallHistoryView> callHistories) {
        Map<String, ContactItem> contacts = MyApplication.getInstance().getContactsMap();
        for (int i = 0; i < callHistories.size(); i++) {
            String numberHistory = callHistories.get(i).getPhone();
            ContactItem contactItem = contacts.get(numberHistory);

            if (contactItem != null) {
                callHistories.get(i).setParams(contactItem.getNickName(), contactItem.getAvatar());
            }
        }

        return callHistories;
    }

    public void deleteCallHistoryItem(String callId, final int position, final DialogInterface dialog) {
        // The entry is captured before the request and removed as an object, not by index. Any
        // reply counts as success, whatever its body.
        final CallHistoryView callHistory = callHistories.get(position);
        Map<String, String> params = new HashMap<>();
        params.put("cookie", application.getCookie());
        params.put("callId", callId);

        MyApplication.getInstance().doSendRequest("/api/delete-call", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                callHistories.remove(callHistory);
                adapter.notifyDataSetChanged();

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the spinner is hidden and a popup is shown; the row
                        // stays and the dialog stays open.
                        progress.setVisibility(View.GONE);
                        if (isAdded()) {
                            Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getContext());
                        }
                    }
                },
                params, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

}
