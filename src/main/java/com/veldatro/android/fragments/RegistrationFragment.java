/*
 * Shows a sign-up form, checks the email and both password fields, and posts a registration
 * request through the application object's doSendRequest. A click on the register button runs
 * validate() and calls register() only when every check passes. register() disables the button and
 * shows a blocking spinner, which both Volley callbacks dismiss. A reply other than null or "null"
 * goes to the hosting VeldatroMainActivity on the main looper, while a "null" or error reply
 * re-enables the button and shows a popup. The login and skip buttons hand control to
 * RootWorkFragment, found by its tag, and to the activity through a cast.
 */
package com.veldatro.android.fragments;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class RegistrationFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener{

    public static final String TAG = "RegistrationFragment";

    /**
     * Taken from the singleton when the fragment is constructed and used for strings and the
     * device and app values sent in register().
     */
    private MyApplication application = MyApplication.getInstance();
    /**
     * Looked up by tag in onCreateView; the login button depends on a RootWorkFragment being
     * registered under RootWorkFragment.TAG.
     */
    private RootWorkFragment rootWorkFragment;

    private Button bRegister;
    private EditText etEmail, etPassword, etPassword2;
    private TextInputLayout ilEmail, ilPassword, ilPassword2;

    /**
     * A new dialog is made on each register() call; the success and error callbacks both dismiss
     * it.
     */
    private ProgressDialog progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);

        etEmail = (EditText) view.findViewById(R.id.input_email);
        etPassword = (EditText) view.findViewById(R.id.input_password);
        etPassword2 = (EditText) view.findViewById(R.id.input_password2);
        // Kept as a field so register() and its callbacks can disable and re-enable it; its click
        // listener is set through a second lookup below.
        bRegister = (Button) view.findViewById(R.id.button_registry);
        ilEmail = (TextInputLayout) view.findViewById(R.id.input_layout_email);
        ilPassword = (TextInputLayout) view.findViewById(R.id.input_layout_password);
        ilPassword2 = (TextInputLayout) view.findViewById(R.id.input_layout_password2);
        view.findViewById(R.id.button_registry).setOnClickListener(this);
        view.findViewById(R.id.button_skip).setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);

        // setStatusBarColor exists only from API 21, and the colour is drawn only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sidebarc));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than these three ids fall through and do nothing.
        switch (v.getId()){
            case R.id.button_registry:
                if (validate())
                    register();
                break;

            case R.id.login:
                rootWorkFragment.showLoginFragment();
                break;

            case R.id.button_skip:
                //go simple, any sign in activity
                ((VeldatroMainActivity)getActivity()).init();
                break;
        }
    }

    /**
     * All errors are cleared first, so messages from an earlier attempt disappear. Every check
     * then runs without an early return, so all bad fields are marked at once, and the result is
     * true only if no check failed.
     */
    private boolean validate(){
        boolean state = true;
        ilEmail.setError(null);
        ilPassword.setError(null);
        ilPassword2.setError(null);

        String email = etEmail.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();
        String pwd2 = etPassword2.getText().toString().trim();


        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ilEmail.setError(application.getString(R.string.register_email_is_incorrect));
            state = false;
        }

        // Only emptiness after trimming is tested: "   " fails, while any single visible character
        // passes.
        if (pwd.isEmpty()){
            ilPassword.setError(application.getString(R.string.register_password_too_short));
            state = false;
        }

        if (pwd2.isEmpty()){
            ilPassword2.setError(application.getString(R.string.register_password_too_short));
            state = false;
        }

        // This check runs after the empty checks and overwrites their messages. Example: pwd "abc"
        // and pwd2 "" first set "too short" on the second field, then both fields show "not
        // equal". It compares the passwords as typed, as register() sends them.
        if (!etPassword.getText().toString().equals(etPassword2.getText().toString())){
            ilPassword.setError(application.getString(R.string.register_passwords_not_equals));
            ilPassword2.setError(application.getString(R.string.register_passwords_not_equals));
            state = false;
        }

        return state;
    }

    private void register(){
        // Blocks a second request while one is pending. Only a "null" reply or an error re-enables
        // it; a successful reply leaves it disabled.
        bRegister.setEnabled(false);

        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage(application.getString(R.string.register_registration));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();

        Map<String, String> params = new HashMap<>();
        // "cookie" and "androidId" carry the same value from getAndroidId().
        params.put("cookie", application.getAndroidId());
        // Sends the trimmed email that validate() checked, and the password as typed.
        params.put("email", etEmail.getText().toString().trim());
        params.put("password", etPassword.getText().toString());
        params.put("platform", "android");
        params.put("version", application.getSoftVersion());
        params.put("referralId", application.getReferrer());
        // String.valueOf on the boolean sends "true" or "false".
        params.put("balanceReceived", String.valueOf(application.isBonusReceived()));
        // The string comes from the activity's resources, so it follows whichever localized
        // R.string.lang the device configuration selects.
        params.put("locale", getActivity().getResources().getString(R.string.lang));
        params.put("androidId", application.getAndroidId());

        // Optional identifiers are put in only when non-null, so the map has no entry for them
        // rather than a null value.
        if (MyApplication.getTelephonyDeviceId()!=null)
            params.put("deviceId", MyApplication.getTelephonyDeviceId());

        String mac = Utils.getMacAddress(getActivity());
        if (mac!=null)
            params.put("mac", mac);
        if (MyApplication.getSerial()!=null)
            params.put("serial", MyApplication.getSerial());

        // FirebaseInstanceId.getToken() returns null until a token has been generated; in that
        // case "fcm" is omitted.
        String fcm = FirebaseInstanceId.getInstance().getToken();
        if (fcm!=null)
            params.put("fcm", fcm);

        MyApplication.getInstance().doSendRequest("/api/register", new Response.Listener<String>() {
            @Override
            public void onResponse(final String resp) {
                // Dismissed before the isAdded() check so the spinner is closed even when the
                // fragment is gone.
                progressBar.dismiss();
                // The answer can come after the fragment is detached, when it has no context.
                if (!isAdded()) {
                    return;
                }
                // A null body or the text "null" in any letter case is taken to mean the email is
                // already registered.
                if (resp==null || resp.equalsIgnoreCase("null")){
                    bRegister.setEnabled(true);
                    Utils.showPopupMessage(application.getString(R.string.register_user_already_exist), getContext());
                    return;
                }
                // Posting to the main looper runs the activity calls on the UI thread in a later
                // message. getContext() is non-null here because isAdded() was checked.
                Handler mainHandler = new Handler(getContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        VeldatroMainActivity activity = (VeldatroMainActivity)getActivity();
                        activity.handleRegisterResponse(resp);
                        activity.hideKeyboard();
                    }
                };
                mainHandler.post(myRunnable);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The button is re-enabled even when detached, but the popup is shown only when
                // attached, because it needs a context.
                progressBar.dismiss();
                if (isAdded()) {
                    Utils.showPopupMessage(application.getString(R.string.no_internet_connection), getContext());
                }
                bRegister.setEnabled(true);
            }
        }, params, null);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Re-runs the whole validate(), refreshing every field's error and not only the focused
        // one; the boolean result is discarded.
        validate();
    }
}
