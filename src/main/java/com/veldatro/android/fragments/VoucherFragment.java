/*
 * Lets the user redeem a voucher code. The send button posts the trimmed code with the session
 * cookie, and the response text decides between showing the success panel and a popup message. The
 * menu button refreshes the balance and replaces the root frame with PaymentSystemFragment, and
 * the ok button on the success panel refreshes the balance and opens the call screen.
 */
package com.veldatro.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;

import java.util.HashMap;
import java.util.Map;

public class VoucherFragment extends Fragment {

  public static final String TAG = "VoucherFragment";

  private VeldatroMainActivity activity;

  /**
   * The activity's manager, so the replace below acts on root_frame in the activity, not inside
   * this fragment.
   */
  private FragmentManager currentFragmentManager;

  private MyApplication application = MyApplication.getInstance();

  private RootWorkFragment rootWorkFragment;

  private EditText etCode;

  private LinearLayout wrap;
  private LinearLayout successWrap;

  @Override
  public @Nullable
  View onCreateView(LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_voucher, container, false);
    activity = (VeldatroMainActivity) getActivity();
    rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");

    currentFragmentManager = getActivity().getSupportFragmentManager();

    view.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The balance is refreshed before leaving, since a voucher may have changed it.
        activity.updateBalance(null);
        // The keyboard is hidden before the fragment is replaced so it does not stay open over the
        // next screen.
        hideKeyboadrd();
        PaymentSystemFragment paymentSystemFragment = new PaymentSystemFragment();
        FragmentTransaction ft = currentFragmentManager.beginTransaction();
        ft.replace(R.id.root_frame, paymentSystemFragment, "PaymentSystemFragment");
        ft.commitAllowingStateLoss();
      }
    });

    etCode = (EditText) view.findViewById(R.id.code);
    wrap = (LinearLayout) view.findViewById(R.id.wrap);
    successWrap = (LinearLayout) view.findViewById(R.id.success_wrap);

    view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String code = etCode.getText().toString().trim();

        // Empty and one-character codes send nothing and show nothing. For example " 7 " trims to
        // "7", length 1, so no request is made.
        if (code.length() > 1){
          Map<String, String> params = new HashMap<>();
          params.put("cookie", application.getCookie());
          params.put("code", code);

          MyApplication.getInstance().doSendRequest(
                  "/api/activate-voucher",
                  new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                      // The answer can arrive after the fragment is detached, without resources.
                      if (!isAdded()) {
                        return;
                      }
                      hideKeyboadrd();
                      // The checks are substring matches tried in order, so a response containing
                      // "success" wins over the others. A response matching none of them only
                      // hides the keyboard.
                      if(resp.contains("success")) {
                        // The form panel is hidden and the success panel with the ok button is
                        // shown.
                        wrap.setVisibility(View.GONE);
                        successWrap.setVisibility(View.VISIBLE);
                      }else if(resp.contains("already_activated")){
                        Utils.showPopupMessage(getResources().getString(R.string.voucher_already_activated),getActivity());
                      } else if (resp.contains("invalid_code")) {
                        Utils.showPopupMessage(getResources().getString(R.string.voucher_invalid_code),getActivity());
                      }
                    }
                  },
                  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                      // The same guard as above, because errors can also arrive after the fragment
                      // is detached.
                      if (isAdded()) {
                        Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection),getActivity());
                      }
                    }
                  },
                  params,
                  null
          );
        }
      }
    });

    view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.updateBalance(null);
        // Uses the overload of showCallFragment without a number.
        rootWorkFragment.showCallFragment();
      }
    });


    return view;
  }

  /**
   * etCode is set in onCreateView, so before that the method does nothing; the window token comes
   * from the code field.
   */
  private void hideKeyboadrd() {
    if (etCode != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
    }
  }
}
