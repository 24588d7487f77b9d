/*
 * Builds the settings screen: seven fixed list entries, a menu button and a balance button, with
 * navigation going through the RootWorkFragment found by its tag. A click on an entry is handled
 * by its position and either starts an activity, replaces the root frame with another fragment, or
 * calls a RootWorkFragment method. The balance text is refreshed in onStart from the user data.
 * callRecordingChangeStatus is public, takes the new switch state, sends a request and stores that
 * state only after a successful answer.
 */
package com.veldatro.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.BalanceHistoryActivity;
import com.veldatro.android.CallerIdActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.adapters.SettingsListViewAdapter;
import com.veldatro.android.domain.SettingsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment  extends Fragment {
  public static final String TAG = "SettingsFragment";

  /**
   * Passed to startActivityForResult so the result of the caller-id screen can be matched to this
   * request.
   */
  public static int REQUEST_CALLER_ID = 8323;

  private MyApplication application = MyApplication.getInstance();

  private ListView lSettings;
  private Button balance;
  private RootWorkFragment rootWorkFragment;

  @Override
  public @Nullable
  View onCreateView(LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_settings, container, false);
    // RootWorkFragment must already be registered under this tag; the click handlers call it
    // without a null check.
    rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

    view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rootWorkFragment.onActionsButtonClick();
      }
    });

    balance = (Button)view.findViewById(R.id.balance);
    balance.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rootWorkFragment.showEarnFragment();
      }
    });


    lSettings = (ListView) view.findViewById(R.id.settings_list);

    // The switch below depends on this order: position 0 is the caller id entry and position 6 is
    // exit. Position 5, call recording, has no case and gets its initial checked state from the
    // user data.
    ArrayList<SettingsView> listItems = new ArrayList<SettingsView>();


    listItems.add(new SettingsView(getResources().getString(R.string.set_caller_id)));
    listItems.add(new SettingsView(getResources().getString(R.string.credits_history_title)));
    listItems.add(new SettingsView(getResources().getString(R.string.gift_credits_title)));
    listItems.add(new SettingsView(getResources().getString(R.string.select_codec)));
    listItems.add(new SettingsView(getResources().getString(R.string.test_call)));
    listItems.add(new SettingsView(getResources().getString(R.string.call_recording), application.getUserData().isEnableCallRecording()));
    listItems.add(new SettingsView(getResources().getString(R.string.menu_exit)));


    // The adapter receives this fragment as well as the items.
    final SettingsListViewAdapter listAdapter = new SettingsListViewAdapter(
            application, R.layout.list_item_settings, listItems, this);

    lSettings.setAdapter(listAdapter);

    lSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A transaction can be committed once, so each click begins its own.
        FragmentTransaction ft = rootWorkFragment.getFragmentManager().beginTransaction();
        Intent intent;
        switch (position) {
          case 0:
            intent = new Intent(application, CallerIdActivity.class);
            // Started from the fragment, so the result is delivered to this fragment rather than
            // only to the activity.
            startActivityForResult(intent, REQUEST_CALLER_ID);
            break;

          case 1:
            intent = new Intent(application, BalanceHistoryActivity.class);
            startActivity(intent);
            break;

          case 2:
            GiftCreditsFragment giftCreditsFragment = new GiftCreditsFragment();
            ft.replace(R.id.root_frame, giftCreditsFragment, "GiftCreditsFragment");
            // commitAllowingStateLoss allows the switch even after the activity saved its state,
            // at the cost of the change being lost if that state is restored.
            ft.commitAllowingStateLoss();
            break;

          case 3:
            SelectCodecFragment selectCodecFragment = new SelectCodecFragment();
            ft.replace(R.id.root_frame, selectCodecFragment, "SelectCodecFragment");
            ft.commitAllowingStateLoss();
            break;

          case 4:
            // The fixed number is passed to the call screen as is.
            rootWorkFragment.showCallFragment("12345678");
            break;

          case 6:
            // The user id is cleared before the registration screen is shown.
            application.setUserId(null);
            rootWorkFragment.showRegistryFragment();
            break;

          default:
            break;
        }

      }
    });
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs each time the fragment starts again, for example after returning from
    // BalanceHistoryActivity, so a changed balance is shown.
    balance.setText(application.getUserData().getBalanceAsString());
  }

  public void callRecordingChangeStatus(final boolean isChecked) {
    Map<String, String> params = new HashMap<>();
    // Only the session cookie is put into the request parameters.
    params.put("cookie", application.getCookie());

    MyApplication.getInstance().doSendRequest(
            "/api/enable-recording",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String resp) {
                // The local flag changes only on success, so a failed request leaves the stored
                // setting as it was.
                application.getUserData().setEnableCallRecording(isChecked);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // The error can arrive after the fragment is detached, without resources.
                if (isAdded()) {
                  Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getActivity());
                }
              }
            },
            params,
            null
    );
  }
}
