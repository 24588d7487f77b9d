/*
 * Lists the device contacts, filters them by a search keyword, and opens the call screen for a
 * tapped contact. readContact loads the list on a worker thread, either from the application's
 * cache or, when that is empty, through ContactsWork. It passes the list through dataHandler,
 * which stores it in the application and shows it. Each text change cancels the running
 * SearchListTask and starts a new one. That task filters the cached list into filterList, and its
 * onPostExecute shows either that list or the full cache. The search and close buttons swap the
 * search field with the title.
 */
package com.veldatro.android.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.adapters.ContactsListAdapter;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.commons.ContactsWork;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

    public static final String TAG = "ContactsFragment";

    private VeldatroMainActivity activity;
    private RootWorkFragment rootWorkFragment;
    private ListView lvMain;
    private ProgressBar progress;
    private MyApplication application = MyApplication.getInstance();
    private TextView empty;

    private EditText search;
    private ImageView closeBtn;
    private ImageView searchBtn;
    private TextView title;
    /**
     * Replaced by a new list at the start of every doInBackground and read in onPostExecute, so
     * the background and main threads share it.
     */
    private List<ContactItem> filterList = new ArrayList<>();
    /**
     * The task for the latest keystroke, kept so the next keystroke can cancel it.
     */
    private SearchListTask curSearchTask;

    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that constructs the fragment. The view updates from readContact's worker thread are routed
     * through it.
     */
    private final Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // readContact puts a List<ContactItem> into msg.obj, which this cast relies on. The
            // list is written back to the application cache so later loads and searches use it.
            List<ContactItem> contacts = (List<ContactItem>) msg.obj;
            application.setContacts(contacts);
            updateUiContacts(contacts);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on each onCreateView. A non-empty cache is reused, and an empty one triggers a fresh
     * query every time. If the query also returns nothing, updateUiContacts shows the empty label.
     */
    private void readContact() {

        Thread dataFetcher = new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactItem> contacts = application.getContacts();
                if (contacts.isEmpty()) {
                    contacts = ContactsWork.queryContactInfo(application);
                }
                Message msg = new Message();
                msg.obj = contacts;
                dataHandler.sendMessage(msg);
            }
        });
        dataFetcher.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        activity = (VeldatroMainActivity) getActivity();
        rootWorkFragment = (RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

        view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.onActionsButtonClick();
            }
        });
        empty = (TextView) view.findViewById(R.id.empty);
        lvMain = (ListView) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        title = (TextView) view.findViewById(R.id.title);

        search = (EditText) view.findViewById(R.id.search);
        closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBtn.setVisibility(View.GONE);
                search.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                search.setText("");
            }
        });
        searchBtn = (ImageView) view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBtn.setVisibility(View.VISIBLE);
                search.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                searchBtn.setVisibility(View.GONE);

                // Makes the field focusable and focused before asking for the soft keyboard, which
                // is requested implicitly.
                search.setFocusableInTouchMode(true);
                search.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Under the AsyncTask contract, a cancelled task does not reach onPostExecute. An
                // older, slower search therefore cannot overwrite the results for the current
                // text, although doInBackground does not check isCancelled and may still run to
                // its end.
                if (curSearchTask != null && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    try {
                        curSearchTask.cancel(true);
                    } catch (Exception e) {
                        Log.i(TAG, "Fail to cancel running search task");
                    }
                }
                curSearchTask = new SearchListTask();
                curSearchTask.execute(search.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        readContact();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before onCreateView has set the field. The keyboard is
        // hidden whenever the screen is paused.
        if (search != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    /**
     * searchLock is only taken in onPostExecute, which runs on the main thread. inSearchMode is
     * written in doInBackground and read there.
     */
    private Object searchLock = new Object();
    private boolean inSearchMode = false;

    private class SearchListTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                filterList = new ArrayList<>();
                String keyword = params[0];
                // An empty keyword leaves inSearchMode false and filterList empty, so
                // onPostExecute shows the full cached list. This is how clearing the field with
                // the close button restores every contact.
                inSearchMode = keyword.length() > 0;
                // Filter the cached contacts by nickname or first phone number
                if (inSearchMode) {
                    for (ContactItem item : application.getContacts()) {
                        // A contact without phone numbers can match by its name only.
                        if (item.getNickName().toLowerCase().contains(keyword.toLowerCase()) ||
                                !item.getPhoneNumbers().isEmpty() && item.getPhoneNumbers().get(0).indexOf(keyword.toLowerCase()) > -1) {
                            filterList.add(item);
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                synchronized (searchLock) {
                    if (inSearchMode) {
                        updateUiContacts(filterList);
                    } else {
                        updateUiContacts(application.getContacts());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Hides the spinner, then shows either the empty label or a new adapter for the given list.
     * The click listener is bound to the same list, so the clicked position indexes exactly the
     * rows shown.
     */
    private void updateUiContacts(final List<ContactItem> contacts) {
        progress.setVisibility(View.GONE);
        if (contacts.isEmpty()) {
            lvMain.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            ContactsListAdapter arrayAdapter = new ContactsListAdapter(activity.getApplicationContext(),
                    R.layout.list_item_contact_sticky, contacts);
            lvMain.setAdapter(arrayAdapter);
            lvMain.setVisibility(View.VISIBLE);
            lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    List<String> numbers = contacts.get(position).getPhoneNumbers();
                    if (numbers != null && !numbers.isEmpty()) {
                        // Calls the first number with spaces, plus signs and hyphens removed. For
                        // example, "+7 912-34" becomes "791234". A contact with no numbers ignores
                        // the tap.
                        rootWorkFragment.showCallFragment(numbers.get(0).
                                replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", ""));
                    }
                }
            });
            lvMain.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }
}
