/*
 * Hosts the side menu and swaps screens into the R.id.root_frame container. onCreateView builds
 * the eight menu entries and maps each group click to a fragment transaction keyed by the entry's
 * tag string. On first creation it then either calls the activity's init() for an authorized user
 * or shows RegistrationFragment. Other fragments find this one by TAG and call its public show
 * methods, each of which replaces whatever is in root_frame with a new instance under a fixed tag.
 * All of them use currentFragmentManager, so onCreateView must have run before any show method is
 * called.
 */
package com.veldatro.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.veldatro.android.ExpListAdapter;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.commons.LeftMenuItem;

import java.util.ArrayList;
import java.util.List;

import shared.ui.actionscontentview.ActionsContentView;

public class RootWorkFragment extends Fragment {

    public static final String TAG = "RootWorkFragment";

    /**
     * Switches between the menu (actions) pane and the content pane.
     */
    private ActionsContentView viewActionsContentView;
    /**
     * The activity's support manager, not this fragment's child manager, so the tags looked up
     * here and by other fragments live in the activity-level manager.
     */
    private FragmentManager currentFragmentManager;
    /**
     * The click handler indexes this list by groupPosition, so the order built in fillSidebarMenu
     * is the order on screen.
     */
    private List<LeftMenuItem> groups = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Root fragment onCreated");
        View view = inflater.inflate(R.layout.acv_fragment, container, false);
        currentFragmentManager = getActivity().getSupportFragmentManager();



        viewActionsContentView = (ActionsContentView) view.findViewById(R.id.actionsContentView);
        ExpandableListView expandableList = (ExpandableListView) view.findViewById(R.id.left_menu);

        groups = new ArrayList<>(6);
        fillSidebarMenu(groups);

        ExpListAdapter adapter = new ExpListAdapter(getActivity(), groups);
        expandableList.setAdapter(adapter);
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The tag must equal one of the strings used in fillSidebarMenu exactly. An
                // unmatched tag runs no transaction but still closes the menu below.
                LeftMenuItem group = groups.get(groupPosition);
                String fragmentTag = group.getFragmentTag();
                // The call screen is always rebuilt, even when one is already shown.
                if (fragmentTag.equals("CallFragment")){
                    showCallFragment();
                }else if (fragmentTag.equals("NewCallHistoryFragment")){
                    // Most entries replace only when no fragment with that tag exists in the
                    // manager. Example: tapping Contacts while it is open finds the existing
                    // fragment, skips the transaction and keeps its state.
                    NewCallHistoryFragment fragment = (NewCallHistoryFragment) currentFragmentManager.findFragmentByTag("NewCallHistoryFragment");
                    if (fragment==null){
                        showCallHistoryFragment();
                    }
                } else if (fragmentTag.equals("ContactsFragment")){
                    ContactsFragment fragment = (ContactsFragment) currentFragmentManager.findFragmentByTag("ContactsFragment");
                    if (fragment==null){
                        fragment = new ContactsFragment();
                        FragmentTransaction ft = currentFragmentManager.beginTransaction();
                        ft.replace(R.id.root_frame, fragment, "ContactsFragment");
                        ft.commitAllowingStateLoss();
                    }
                } else if (fragmentTag.equals("PartnersListFragment")){
                    PartnersListFragment fragment = (PartnersListFragment) currentFragmentManager.findFragmentByTag("PartnersListFragment");
                    if (fragment==null){
                        fragment = new PartnersListFragment();
                        FragmentTransaction ft = currentFragmentManager.beginTransaction();
                        ft.replace(R.id.root_frame, fragment, "PartnersListFragment");
                        ft.commitAllowingStateLoss();
                    }
                } else if (fragmentTag.equals("SettingsFragment")){
                    SettingsFragment fragment = (SettingsFragment) currentFragmentManager.findFragmentByTag("SettingsFragment");
                    if (fragment==null){
                        showSettingsFragment();
                    }
                }else if (fragmentTag.equals("RatesFragment")){
                    RatesFragment fragment = (RatesFragment) currentFragmentManager.findFragmentByTag("RatesFragment");
                    if (fragment==null){
                        fragment = new RatesFragment();
                        FragmentTransaction ft = currentFragmentManager.beginTransaction();
                        ft.replace(R.id.root_frame, fragment, "RatesFragment");
                        ft.commitAllowingStateLoss();
                    }
                }else if (fragmentTag.equals("PaymentSystemFragment")){
                    PaymentSystemFragment fragment = (PaymentSystemFragment) currentFragmentManager.findFragmentByTag("PaymentSystemFragment");
                    if (fragment==null){
                        fragment = new PaymentSystemFragment();
                        FragmentTransaction ft = currentFragmentManager.beginTransaction();
                        ft.replace(R.id.root_frame, fragment, "PaymentSystemFragment");
                        ft.commitAllowingStateLoss();
                    }
                }else if (fragmentTag.equals("SupportFragment")){
                    // Added without a tag, so the support screen is recreated on every tap and
                    // cannot be found by tag.
                    Fragment fragment = new SupportFragment();
                    FragmentTransaction ft = currentFragmentManager.beginTransaction();
                    ft.replace(R.id.root_frame, fragment);
                    ft.commitAllowingStateLoss();
                }
                // Every group click closes the menu. Returning true consumes the click, so the
                // list does not expand the group.
                viewActionsContentView.showContent();
                return true;
            }
        });

        // A null bundle means first creation. On recreation the manager restores the previous
        // screen in root_frame, so none is forced here.
        if (savedInstanceState == null) {
            if (MyApplication.getInstance().isUserAuthorized()){
                Log.d(TAG, "savedInstanceState is null");
                VeldatroMainActivity mainActivity = (VeldatroMainActivity) getActivity();
                mainActivity.init();
            } else {
                Log.d(TAG, "savedInstanceState is null, creating RegistrationFragment");
                RegistrationFragment fragment = new RegistrationFragment();
                FragmentTransaction ft = currentFragmentManager.beginTransaction();
                ft.replace(R.id.root_frame, fragment, "RegistrationFragment");
                // commitAllowingStateLoss does not throw when called after the activity saved its
                // state; such a transaction can be lost if that saved state is restored later.
                ft.commitAllowingStateLoss();
            }
        }

        return view;
    }

    public void showCallFragment() {
        Log.d(TAG, "Creating CallFramgent");
        // Created without arguments, unlike the overload that passes a phone number.
        CallFragment fragment = new CallFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "CallFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds eight entries in display order. The buy and earn entries share the ic_menu_earn icon,
     * and the third value is the tag matched in the click handler.
     */
    private void fillSidebarMenu(List<LeftMenuItem> groups) {
        groups.add(new LeftMenuItem(getString(R.string.menu_call), R.drawable.ic_menu_call, "CallFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_rates), R.drawable.ic_menu_rates, "RatesFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_buy), R.drawable.ic_menu_earn, "PaymentSystemFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_earn), R.drawable.ic_menu_earn, "PartnersListFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_contacts), R.drawable.ic_menu_contacts, "ContactsFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_call_history), R.drawable.ic_menu_call_history, "NewCallHistoryFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_support), R.drawable.ic_menu_support, "SupportFragment"));
        groups.add(new LeftMenuItem(getString(R.string.menu_settings), R.drawable.ic_menu_settings, "SettingsFragment"));
    }

    public void onActionsButtonClick() {
        // Toggles: with the menu open this shows the content, otherwise it opens the menu.
        if (viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
        } else {
            viewActionsContentView.showActions();
        }
    }

    public void showCallFragment(String phone) {
        CallFragment fragment = new CallFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        // The number reaches CallFragment through its arguments bundle under the key "phone",
        // which survives fragment recreation.
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        fragment.setArguments(bundle);
        ft.replace(R.id.root_frame, fragment, "CallFragment");
        ft.commitAllowingStateLoss();
    }

    public void showEarnFragment() {
        PartnersListFragment fragment = new PartnersListFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "PartnersListFragment");
        ft.commitAllowingStateLoss();
    }

    public void showCallHistoryFragment() {
        NewCallHistoryFragment fragment = new NewCallHistoryFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "NewCallHistoryFragment");
        ft.commitAllowingStateLoss();
    }

    public void showSettingsFragment() {
        SettingsFragment fragment = new SettingsFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "SettingsFragment");
        ft.commitAllowingStateLoss();
    }

    public void showRegistryFragment(){
        // Same status-bar colouring as RegistrationFragment; it needs an attached activity, since
        // getActivity() is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sidebarc));
        }
        RegistrationFragment fragment = new RegistrationFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "RegistrationFragment");
        ft.commitAllowingStateLoss();
    }

    public void showLoginFragment(){
        // Same status-bar colouring as showRegistryFragment before the login screen replaces
        // root_frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sidebarc));
        }
        LoginFragment fragment = new LoginFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, fragment, "LoginFragment");
        ft.commitAllowingStateLoss();
    }
}
