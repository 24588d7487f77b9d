/*
 * Shows the application's contacts in a list, lets the user filter them through a search field
 * that lives in the host activity, and hands the first phone number of a tapped contact back to
 * that activity. Each text change cancels the running SearchListTask, if any, and starts a new
 * one. That task builds filterList off the UI thread, and its onPostExecute swaps in a new adapter
 * through updateList. contactList is loaded once in onCreateView and is the unfiltered source that
 * the back button, defaultState and an empty keyword all return to.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.SelectContactActivity;
import com.veldatro.android.adapters.ContactsListAdapter;
import com.veldatro.android.commons.ContactItem;

import java.util.ArrayList;
import java.util.List;

public class SelectContactFragment extends Fragment {
  public final static String TAG = "SelectContactFragment";

  private SelectContactActivity activity;
  private ListView list;
  private ContactsListAdapter adapter;
  private RelativeLayout menuPanel;
  private RelativeLayout searchPanel;
  private EditText search;
  private ImageView searchBtn;

  /**
   * Taken from the application singleton when the fragment object is built, before any view
   * exists.
   */
  private MyApplication application = MyApplication.getInstance();

  private List<ContactItem> contactList;

  /**
   * Kept so the next keystroke can cancel the search still in progress.
   */
  private SearchListTask curSearchTask = null;

  private List<ContactItem> filterList = new ArrayList<>();

  /**
   * Written by the background step and read in onPostExecute to choose between filterList and
   * contactList.
   */
  private boolean inSearchMode = false;

  private Object searchLock = new Object();

  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_select_contact, container, false);

    // These views are found through the activity, not the inflated view, because the fragment's
    // own view is not attached yet during onCreateView.
    activity = (SelectContactActivity) getActivity();
    menuPanel = (RelativeLayout) activity.findViewById(R.id.menuRl);
    searchPanel = (RelativeLayout) activity.findViewById(R.id.searchPanel);
    search = (EditText) activity.findViewById(R.id.search);

    searchBtn = (ImageView) activity.findViewById(R.id.searchBtn);
    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        searchPanel.setVisibility(View.VISIBLE);
        menuPanel.setVisibility(View.GONE);
        search.setFocusableInTouchMode(true);
        search.requestFocus();
        // Resizing the window for the keyboard keeps the list above it instead of covered by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
      }
    });

    activity.findViewById(R.id.menu_search_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.hideKeyboard(search);
        // Clearing the text also fires onTextChanged and starts a search with an empty keyword;
        // the direct updateList call restores the full list at once.
        search.setText("");
        updateList(contactList);
        searchPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.VISIBLE);
      }
    });

    search.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {

        // A task cancelled before it finishes does not run onPostExecute, so an older, slower
        // search cannot replace the results of a newer one.
        if (curSearchTask != null && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
          try {
            curSearchTask.cancel(true);
          } catch (Exception e) {
          }
        }

        curSearchTask = new SearchListTask();
        curSearchTask.execute(s.toString());
      }
    });

    list = (ListView) view.findViewById(R.id.contacts);

    // If the application returns an empty list, updateList hides the ListView and leaves no
    // adapter set.
    contactList = application.getContacts();

    updateList(contactList);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is whichever adapter updateList set last, so during a search the position refers
        // to the filtered list. Contacts with a null or empty number list ignore the tap.
        List<String> numbers = adapter.getItem(position).getPhoneNumbers();
        if(numbers != null && !numbers.isEmpty()) {
          ((SelectContactActivity)SelectContactFragment.this.getActivity()).closeWithPhone(numbers.get(0));
        }
      }
    });

    return view;
  }

  /**
   * An empty list hides the ListView and keeps the previous adapter; a non-empty one gets a new
   * adapter each time. For example, a keyword with no matches gives an empty filterList, and the
   * list disappears until the text changes.
   */
  private void updateList(List<ContactItem> contacts) {
    if (contacts.isEmpty()) {
      list.setVisibility(View.GONE);
    } else {
      adapter = new ContactsListAdapter(application, R.layout.list_item_contact_sticky, contacts);
      list.setAdapter(adapter);
      list.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clearing the text here starts an empty-keyword search through the watcher, in addition to the
   * direct updateList call.
   */
  public void defaultState() {
    search.getText().clear();
    searchPanel.setVisibility(View.GONE);
    menuPanel.setVisibility(View.VISIBLE);
    updateList(contactList);
    search.setInputType(InputType.TYPE_CLASS_TEXT);
  }

  /**
   * doInBackground fills a new filterList and sets inSearchMode, and onPostExecute reads them on
   * the UI thread, so the list of the shown adapter is never changed.
   */
  private class SearchListTask extends AsyncTask<String, Void, String> {
    @SuppressLint("DefaultLocale")
    @Override
    protected String doInBackground(String... params) {
      try {
        // A new list each run, so the list a finished task passed to its adapter is left as it
        // was.
        filterList = new ArrayList<>();

        String keyword = params[0];

        // With an empty keyword filterList stays empty, and onPostExecute falls back to
        // contactList.
        inSearchMode = keyword.length() > 0;

        if (inSearchMode) {
          for (ContactItem contact : contactList) {
            // Names match case-insensitively as substrings, and only the first phone number is
            // checked, case-sensitively. For example, "an" matches "Anna", and "555" matches a
            // first number "+1555123". A contact without numbers can match by its name only.
            if (contact.getNickName().toLowerCase().indexOf(keyword.toLowerCase()) > -1
                || !contact.getPhoneNumbers().isEmpty() && contact.getPhoneNumbers().get(0).indexOf(keyword) > -1) {
              filterList.add(contact);
            }
          }
        }
      } catch (Exception e) {
      }
      // The result is unused; onPostExecute reads the fields instead.
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      try {
        synchronized (searchLock) {
          if (inSearchMode) {
            updateList(filterList);
          } else {
            updateList(contactList);
          }
          // Focus is requested again so typing continues in the field after the adapter swap.
          search.requestFocus();
        }
      } catch (Exception e) {
      }
    }
  }
}
