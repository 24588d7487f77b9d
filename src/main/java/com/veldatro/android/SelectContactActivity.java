package com.veldatro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldatro.android.fragments.RecentContactFragment;
import com.veldatro.android.fragments.SelectContactFragment;

/**
 * Lets the user pick a number from the contacts or from the recent calls, switching between the
 * two lists, and returns it to the caller as the "phone" extra with RESULT_OK. Both fragments look
 * up the menu and search views in this activity's layout.
 */
public class SelectContactActivity extends FragmentActivity {
    private View contactsTab;
    private View recentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        contactsTab = findViewById(R.id.tab_contacts);
        recentTab = findViewById(R.id.tab_recent);
        contactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showList(false);
            }
        });
        recentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showList(true);
            }
        });

        // Both lists stay added, so each keeps its state; only the chosen one is shown. On
        // recreation the fragment manager restores them with their hidden flags.
        if (savedInstanceState == null) {
            // Held in a variable because hide() needs this same instance.
            Fragment recent = new RecentContactFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, new SelectContactFragment(), SelectContactFragment.TAG)
                    .add(R.id.frame, recent, RecentContactFragment.TAG)
                    .hide(recent)
                    .commit();
            // The contacts list is the one left visible, so its tab starts selected.
            selectTab(false);
        } else {
            // The recent list's restored hidden flag decides which tab is marked, so the tabs
            // match the list the user last chose.
            selectTab(!getSupportFragmentManager().findFragmentByTag(RecentContactFragment.TAG).isHidden());
        }
    }

    private void showList(boolean recent) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment contacts = fm.findFragmentByTag(SelectContactFragment.TAG);
        Fragment recents = fm.findFragmentByTag(RecentContactFragment.TAG);
        // One transaction shows one list and hides the other, so both are never visible together.
        // Showing a list that is already shown changes nothing.
        fm.beginTransaction()
                .show(recent ? recents : contacts)
                .hide(recent ? contacts : recents)
                .commit();
        selectTab(recent);
    }

    private void selectTab(boolean recent) {
        contactsTab.setSelected(!recent);
        recentTab.setSelected(recent);
    }

    /**
     * Called by the fragments, which own the search field. The input method closes by that field's
     * window token.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Ends the activity. The caller reads the number from the "phone" extra in onActivityResult.
     */
    public void closeWithPhone(String phone) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("phone", phone);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
