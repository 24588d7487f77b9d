/*
 * Lets the user pick a calling direction from the application's rate list and returns the chosen
 * phone prefix to the activity that started it. onCreate wires the views and shows the full list
 * from MyApplication.getRates(). Tapping the search icon swaps the menu bar for a search field.
 * Each text change starts a SearchListTask, which filters on a background thread and passes its
 * result to updateList on the UI thread. The adapter field holds the adapter last given to the
 * list, and the item click reads from it, so a tap maps to the rows currently shown.
 */
package com.veldatro.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veldatro.android.adapters.SelectCountryViewAdapter;
import com.veldatro.android.commons.RateItem;

import java.util.ArrayList;
import java.util.List;

public class SelectDirectionActivity extends FragmentActivity {
    public static final String TAG = "SelectDirectionActivity";

    private RelativeLayout menuPanel;
    private RelativeLayout searchPanel;
    private ImageView searchBtn;
    private EditText search;
    private ListView lvCountries;
    private SelectCountryViewAdapter adapter;
    /**
     * Single source of rates for both the full list and every search filter.
     */
    private MyApplication application = MyApplication.getInstance();
    /**
     * The latest filter task, kept so the next keystroke can cancel it before starting a new one.
     */
    private SearchListTask curSearchTask;
    /**
     * Written by doInBackground and read by onPostExecute: true when the keyword is non-empty.
     */
    private boolean inSearchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        lvCountries = (ListView) findViewById(R.id.countries);
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent returnIntent = new Intent();
                // Position i indexes whatever list the current adapter holds, filtered or full;
                // the result carries only the prefix, under the key "phonePrefix".
                returnIntent.putExtra("phonePrefix", ((RateItem) adapter.getItem(i)).getPhonePrefix());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        menuPanel = (RelativeLayout) findViewById(R.id.menuRl);
        searchPanel = (RelativeLayout) findViewById(R.id.searchPanel);
        search = (EditText) findViewById(R.id.search);

        searchBtn = (ImageView) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPanel.setVisibility(View.VISIBLE);
                menuPanel.setVisibility(View.GONE);
                search.setFocusableInTouchMode(true);
                search.requestFocus();
                // ADJUST_RESIZE shrinks the window above the keyboard, so the list stays reachable
                // while typing.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        findViewById(R.id.menu_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Clearing the text also fires onTextChanged with an empty keyword, and that task
                // restores the full list too; the direct updateList call shows it at once.
                search.setText("");
                updateList(application.getRates());
                searchPanel.setVisibility(View.GONE);
                menuPanel.setVisibility(View.VISIBLE);
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a pending or running task is cancelled. A cancelled AsyncTask does not
                // reach onPostExecute, so an older filter never overwrites the newer one's result.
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

        });
        updateList(application.getRates());

    }

    /**
     * Filters in the background into its own filterList; the String result is always null, and the
     * list reaches the UI through the field instead.
     */
    private class SearchListTask extends AsyncTask<String, Void, String> {
        private List<RateItem> filterList = new ArrayList<RateItem>();

        @Override
        protected String doInBackground(String... params) {
            try {
                filterList.clear();
                String keyword = params[0];
                inSearchMode = keyword.length() > 0;
                if (inSearchMode) {
                    for (RateItem item : application.getRates()) {
                        // Case-insensitive substring match on the name: keyword "GER" matches
                        // "Germany" and "Niger".
                        if (item.getName().toLowerCase().contains(keyword.toLowerCase())) {
                            filterList.add(item);
                            Log.d(TAG, item.getName());
                        }
                    }
                }
                return null;

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An empty keyword shows the full list rather than the empty filterList, which
                // updateList would hide.
                if (inSearchMode) {
                    updateList(filterList);
                } else {
                    updateList(application.getRates());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * An empty list only hides the ListView and leaves the old adapter in place; a non-empty one
     * gets a new adapter on each call.
     */
    private void updateList(List<RateItem> rates) {
        if (rates.isEmpty()) {
            lvCountries.setVisibility(View.GONE);
        } else {
            adapter = new SelectCountryViewAdapter(SelectDirectionActivity.this, R.layout.list_item_rates, rates);
            lvCountries.setAdapter(adapter);
            lvCountries.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the keyboard whenever the activity leaves the foreground, including after finish()
        // on a selection.
        hideKeyboard();
    }

    private void hideKeyboard() {
        if (search != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }
}
