/*
 * Shows an email and password login form, with buttons to skip login or open registration. The
 * login button runs validate and then login. login disables the button, shows a spinner dialog the
 * user cannot cancel, and posts the credentials to /api/login, adding the Firebase messaging token
 * when there is one. A reply other than null or "null" goes to the main activity's
 * handleLoginResponse. Otherwise the button is re-enabled and an incorrect-credentials message is
 * shown. validate also runs when either field loses focus, so errors appear as the user moves
 * between fields.
 */
package com.veldatro.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldatro.android.VeldatroMainActivity;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = "LoginFragment";
    private EditText etEmail;
    private EditText etPassword;
    private Button bLogin;
    private TextInputLayout ilEmail;
    private TextInputLayout ilPassword;
    private RootWorkFragment rootWorkFragment;
    /**
     * Created again on each login call; both the reply handler and the error handler dismiss it.
     */
    private ProgressDialog progressBar;
    private MyApplication application = MyApplication.getInstance();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Found by its tag; used here only to open the registration screen.
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag("RootWorkFragment");
        etEmail = (EditText) view.findViewById(R.id.input_email);
        etPassword = (EditText) view.findViewById(R.id.input_password);
        bLogin = (Button) view.findViewById(R.id.button_login);
        ilEmail = (TextInputLayout) view.findViewById(R.id.input_layout_email);
        ilPassword = (TextInputLayout) view.findViewById(R.id.input_layout_password);

        view.findViewById(R.id.button_login).setOnClickListener(this);
        view.findViewById(R.id.button_skip).setOnClickListener(this);
        view.findViewById(R.id.registry).setOnClickListener(this);

        etEmail.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                if (validate()) {
                    login();
                }
                break;
            // Skipping calls the activity's init directly, with no request and no validation.
            case R.id.button_skip:
                ((VeldatroMainActivity) getActivity()).init();
                break;
            case R.id.registry:
                rootWorkFragment.showRegistryFragment();
                break;
            default:
                break;
        }
    }

    private void login() {

        // The button is re-enabled only on the failure paths; after a usable reply the activity
        // takes over and the button stays disabled.
        bLogin.setEnabled(false);
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage(application.getString(R.string.login_login));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();

        Map<String, String> params = new HashMap<>();
        // Email and password are sent as typed, without trimming, though validate checks trimmed
        // copies.
        params.put("email", etEmail.getText().toString());
        params.put("password", etPassword.getText().toString());
        // getToken can return null before a token has been issued; the "fcm" key is then left out
        // rather than sent empty.
        String fcm = FirebaseInstanceId.getInstance().getToken();
        if (fcm!=null) {
            params.put("fcm", fcm);
        }

        MyApplication.getInstance().doSendRequest("/api/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                // Dismissed before the isAdded check, so the dialog closes even when the fragment
                // is gone.
                progressBar.dismiss();
                // The answer can come after the fragment is detached, when it has no activity.
                if (!isAdded()) {
                    return;
                }
                if (resp != null && !resp.equalsIgnoreCase("null")) {
                    ((VeldatroMainActivity) getActivity()).handleLoginResponse(resp);
                } else {
                    bLogin.setEnabled(true);
                    Utils.showPopupMessage(application.getString(R.string.login_incorrect_email_or_password), getContext());
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The button and dialog are reset before the isAdded check; only the popup
                        // needs the fragment's resources.
                        bLogin.setEnabled(true);
                        progressBar.dismiss();
                        if (isAdded()) {
                            Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), getContext());
                        }
                    }
                },
                params, null);
    }

    private boolean validate() {
        // Old errors are cleared first. Both fields are then checked without stopping early, so
        // both can show an error at the same time.
        boolean result = true;

        ilEmail.setError(null);
        ilPassword.setError(null);

        String email = etEmail.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();

        // An address fails when it is empty, has no "@" or is under 6 characters. "abc",
        // "abcdefg" and "a@b" fail, while "a@b.cd" passes.
        if (email.isEmpty() || !email.contains("@") || email.length() < 6) {
            result = false;
            ilEmail.setError(application.getString(R.string.register_email_is_incorrect));
        }

        // Any non-blank password passes; one made only of spaces fails because the value is
        // trimmed.
        if (pwd.isEmpty()) {
            result = false;
            ilPassword.setError(application.getString(R.string.register_password_too_short));
        }

        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs only when focus is lost, and only for the two input fields, compared by view id.
        if (!hasFocus) {
            if (v.getId() == etEmail.getId() || v.getId() == etPassword.getId()) {
                validate();
            }
        }
    }
}
