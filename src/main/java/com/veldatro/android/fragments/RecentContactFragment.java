/*
 * Shows up to 50 recent calls fetched from "/api/call-history" inside SelectContactActivity, and
 * returns the tapped row's phone number to that activity through closeWithPhone. The search panel,
 * its field and its buttons belong to the activity's layout, not to this fragment's view, so the
 * host must be SelectContactActivity with those ids. Each change of the search text cancels any
 * running SearchListTask and starts a new one, which filters callHistories in the background into
 * filterList. Its onPostExecute then shows either the filtered or the full list, and defaultState
 * leaves search mode and restores the full list.
 */
package com.veldatro.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.SelectContactActivity;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.CallHistoryListAdapter;
import com.veldatro.android.commons.CallHistoryJsonParser;
import com.veldatro.android.domain.CallHistoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RecentContactFragment extends Fragment {
    public static final  String TAG = "RecentContactFragment";

    private MyApplication application = MyApplication.getInstance();
    private ListView list;
    private CallHistoryListAdapter adapter;
    private SelectContactActivity activity;
    private RelativeLayout searchPanel;
    private RelativeLayout menuPanel;
    private ImageView searchBtn;
    private EditText search;
    /**
     * Rebuilt by every search run; holds the matches for the latest keyword.
     */
    private List<CallHistoryView> filterList = new ArrayList<CallHistoryView>();
    /**
     * Set by the background search, true only for a non-empty keyword, and read on the UI thread
     * to choose which list to show.
     */
    private boolean inSearchMode = false;
    private Object searchLock = new Object();
    /**
     * The most recent search task, kept so the next keystroke can cancel it.
     */
    private SearchListTask curSearchTask = null;
    /**
     * Replaced as a whole when the server returns a non-empty history; every search filters over
     * it.
     */
    private List<CallHistoryView> callHistories = new ArrayList<>();
    /**
     * The fragment's root view, which the layout must declare as a FrameLayout; it is emptied and
     * given a message when the history is empty.
     */
    FrameLayout layout;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (SelectContactActivity) getActivity();

        menuPanel = (RelativeLayout) activity.findViewById(R.id.menuRl);
        searchPanel = (RelativeLayout) activity.findViewById(R.id.searchPanel);
        search = (EditText) activity.findViewById(R.id.search);
        searchBtn = (ImageView) activity.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                searchPanel.setVisibility(View.VISIBLE);
                menuPanel.setVisibility(View.GONE);
                search.setFocusableInTouchMode(true);
                search.requestFocus();
                // Resizing the window for the keyboard keeps the list visible above it while
                // typing.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        View view = inflater.inflate(R.layout.fragment_select_contact, container, false);
        list = (ListView) view.findViewById(R.id.contacts);
        layout = (FrameLayout) view;



        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // adapter is whichever one was set last, filtered or full, so the position maps to
                // the row actually shown.
                String phone = ((CallHistoryView) adapter.getItem(position)).getPhone();
                ((SelectContactActivity) getActivity()).closeWithPhone(phone);
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // A cancelled AsyncTask does not get its onPostExecute called, so only the task
                // for the latest text updates the list. A new task runs even for empty text, and
                // that run brings back the full list.
                if (curSearchTask != null && curSearchTask.getStatus() != AsyncTask.Status.FINISHED)
                {
                    try
                    {
                        curSearchTask.cancel(true);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                curSearchTask = new SearchListTask();
                curSearchTask.execute(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        getCallHistory();

        return view;
    }

    private void updateList(List<CallHistoryView> contacts) {
        // Visibility is decided by the full history, not by the list passed in. With no history
        // the list is hidden, while an empty filter result still shows a visible, empty list.
        if (callHistories.isEmpty())
        {
            list.setVisibility(View.GONE);

        }
        else
        {
            adapter = new CallHistoryListAdapter(getActivity(), contacts);
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
        }
    }


    public void getCallHistory()
    {
        // Asks for the first page only: offset 0 and at most 50 entries, authenticated by the
        // session cookie.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("cookie", application.getCookie());
        params.put("limit", "50");
        params.put("offset", "0");

        MyApplication.getInstance().doSendRequest("/api/call-history", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String resp)
            {
                Log.d(TAG, resp);

                try
                {
                    // A "null" body, or a fragment no longer attached to its activity, is skipped,
                    // since the steps below need getActivity and the views.
                    if (resp != null && !resp.equalsIgnoreCase("null") && RecentContactFragment.this.getActivity() != null && RecentContactFragment.this.isAdded())
                    {
                        CallHistoryJsonParser parser = new CallHistoryJsonParser();
                        List<CallHistoryView> data = parser.parse(new JSONArray(resp));

                        if (!data.isEmpty())
                        {

                            // On success the history is replaced and shown directly, without
                            // changing the list's visibility.
                            callHistories = NewCallHistoryFragment.ComparisonWithContacts(data);
                            adapter = new CallHistoryListAdapter(getActivity(), callHistories);
                            list.setAdapter(adapter);

                        }
                        else
                            {
                            // An empty history replaces everything in the root layout, the list
                            // included, with a centred text from R.string.empty.
                            layout.removeAllViews();
                            TextView textView = new TextView(layout.getContext());
                            textView.setText(R.string.empty);
                            textView.setGravity(Gravity.CENTER);
                            layout.addView(textView);
                        }
                    }
                }
                catch (Exception ignored)
                {
                    // A body that is not a list of calls leaves the list as it is.
                }


            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // getResources needs the fragment to be attached, so the message is shown only
                // while it is added.
                if (RecentContactFragment.this.isAdded())
                {
                    Utils.showPopupMessage(RecentContactFragment.this.getResources().getString(R.string.no_internet_connection), RecentContactFragment.this.getContext());
                }
            }
        }, params, null);

    }
    public void defaultState()
    {
        // Clearing the text also fires onTextChanged, which starts an empty-keyword search that
        // restores the full list as well.
        search.getText().clear();
        searchPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.VISIBLE);
        updateList(callHistories);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private class SearchListTask extends AsyncTask<String, Void, String> {
        @SuppressLint("DefaultLocale")
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A fresh list for each run, so matches from an earlier keyword never carry over.
                filterList = new ArrayList<CallHistoryView>();
                String keyword = params[0];
                Log.d(TAG, "keyword: " + keyword);
                inSearchMode = keyword.length() > 0;

                if (inSearchMode)
                {

                    for (CallHistoryView item : callHistories)
                    {
                        // The phone match is a case-sensitive substring test, while the nickname
                        // match ignores case, so "ann" matches "Anna". A number that is no contact
                        // has no nickname.
                        if (item.getPhone().indexOf(keyword) > -1 || item.getNickName() != null && item.getNickName().toLowerCase().indexOf(keyword.toLowerCase()) > -1)
                        {
                            filterList.add(item);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
            // The result is unused; the outcome travels through filterList and inSearchMode.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {

            try
            {
                // Runs on the UI thread after doInBackground, and focus returns to the search
                // field after each refresh.
                synchronized (searchLock)
                {
                    if (inSearchMode)
                    {
                        updateList(filterList);
                    }
                    else
                    {
                        updateList(callHistories);
                    }
                    search.requestFocus();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

}
