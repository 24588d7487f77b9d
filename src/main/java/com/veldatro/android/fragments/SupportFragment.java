/*
 * Builds the support screen: a menu button and a balance button that go through RootWorkFragment,
 * the Zendesk request list embedded in a child container, and an add button that opens the Zendesk
 * contact screen. Before starting that screen it installs a feedback configuration whose subject
 * combines the app version, the Android id and the support ticket id.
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
import android.widget.Button;

import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestListFragment;

public class SupportFragment extends Fragment {
  public static final String TAG = "SupportFragment";

  private MyApplication application = MyApplication.getInstance();

  private VeldatroMainActivity activity;
  /**
   * Holds the transaction that adds the request list.
   */
  private FragmentTransaction fragmentTransaction;

  private RootWorkFragment rootWorkFragment;

  private Button bBalance;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_support, container, false);
    super.onCreate(savedInstanceState);

    activity = (VeldatroMainActivity)getActivity();
    rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

    view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rootWorkFragment.onActionsButtonClick();
      }
    });

    bBalance = (Button) view.findViewById(R.id.balance);
    // Set once when the view is created; it is not refreshed later in this fragment.
    bBalance.setText(application.getUserData().getBalanceAsString());
    bBalance.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rootWorkFragment.showEarnFragment();
      }
    });

    // Created on every onCreateView, but only added when there is no saved state.
    Fragment requestFragment = new RequestListFragment();


    // The child fragment manager ties the embedded list to this fragment's lifecycle. R.id.testa
    // must exist in fragment_support. After a configuration change the manager restores the list.
    if (savedInstanceState == null) {
      fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.testa, requestFragment);
      fragmentTransaction.commit();
    }

    //Engage Zendesk
    view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The subject has the form "v: <version> id: <android id> request: <ticket id>", read from
        // the application when Zendesk asks for it.
        ZendeskFeedbackConfiguration configuration = new BaseZendeskFeedbackConfiguration() {
          @Override
          public String getRequestSubject() {
            return "v: " + MyApplication.getInstance().getSoftVersion() + " id: " + MyApplication.getInstance().getAndroidId() + " request: " + application.getSupportTicketId();
          }
        };
        // The configuration is stored on the shared ZendeskConfig singleton before the activity
        // starts, and each click replaces it.
        ZendeskConfig.INSTANCE.setContactConfiguration(configuration);
        Intent intent = new Intent(activity, ContactZendeskActivity.class);
        startActivity(intent);
      }
    });

      return view;
  }
}
