/*
 * Shows the user's referral link and the referral rules, shares a message containing the referral
 * id through the system chooser, and copies the link to the clipboard when it is tapped. The
 * menu_back button and onBackPressed both return to the earn screen through RootWorkFragment.
 */
package com.veldatro.android.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.listeners.OnBackPressedListener;

public class ShareFragment  extends Fragment implements OnBackPressedListener {
  public static final String TAG = "ShareFragment";

  private MyApplication application = MyApplication.getInstance();

  private TextView link;
  private RootWorkFragment rootWorkFragment;

  @Override
  public @Nullable
  View onCreateView(LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View view = inflater.inflate(R.layout.activity_shared, container, false);
    // Found by tag; both back paths call it without a null check.
    rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");


    view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          rootWorkFragment.showEarnFragment();
      }
    });

    view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareSubject = getString(R.string.shared_subject);
        // The referral id is formatted into the message resource.
        String shareBody = getString(R.string.shared_message, application.getUserData().getReferalId());

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        // createChooser shows the app picker each time instead of reusing a default sharing app.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
      }
    });

    link = (TextView)view.findViewById(R.id.link);
    link.setText(getString(R.string.shared_link, application.getUserData().getReferalId()));

    //listener for link
    link.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text as displayed, that is the formatted link, not the bare referral id.
        ClipData clip = ClipData.newPlainText("label", link.getText());
        clipboard.setPrimaryClip(clip);
        // The popup gets the application context here, not the activity.
        Utils.showPopupMessage(getResources().getString(R.string.copied), application);
      }
    });

    //Rules
    TextView tv = (TextView) view.findViewById(R.id.rules);
    // The two bonus amounts fill the placeholders of the rules text.
    tv.setText(getString(R.string.shared_page_text, application.getBonusForRefInstall(), application.getBonusForRefSpent()));

    return view;
  }

  @Override
  public void onBackPressed() {
    rootWorkFragment.showEarnFragment();
  }
}
