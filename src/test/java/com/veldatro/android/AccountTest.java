/*
 * Drives the account screens of VeldatroMainActivity under Robolectric against the backend that
 * StartTest.post reaches. Each test creates its own users under new emails from email(). It fills
 * and submits forms through register, login and send. Results are read back from MyApplication's
 * stored cookie, authorization and balance, from toasts and field errors, or from the backend
 * itself. Validation tests check that bad input shows errors while no dialog opens and nobody
 * becomes authorized. Network answers are awaited through TestSupport before they are checked.
 */
package com.veldatro.android;

import static com.veldatro.android.HistoryTest.text;
import static com.veldatro.android.SettingsTest.tapRow;
import static com.veldatro.android.StartTest.callReady;
import static com.veldatro.android.StartTest.email;
import static com.veldatro.android.StartTest.launch;
import static com.veldatro.android.StartTest.launchAs;
import static com.veldatro.android.StartTest.newUser;
import static com.veldatro.android.StartTest.post;
import static com.veldatro.android.StartTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.GiftCreditsFragment;
import com.veldatro.android.fragments.LoginFragment;
import com.veldatro.android.fragments.RegistrationFragment;
import com.veldatro.android.fragments.SelectCodecFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, log in or skip, balance history, gift credits, codec; and
 * the validation of their forms.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application singleton, which holds the cookie, the authorization flag and the user data
     * these tests assert on.
     */
    private final MyApplication app = MyApplication.getInstance();

    @Test
    public void registerWithNewEmailReachesCallScreen() {
        VeldatroMainActivity activity = launch();
        register(activity, email(), "secret", "secret");
        CallFragment call = callReady(activity);
        // A new account starts at 50 credits, which the call screen shows as "50 CREDITS".
        assertEquals("50 CREDITS", text(call.getView(), R.id.balance));
        // A registered user's cookie must not carry the "free_mobile_" prefix that a skipped login
        // gets.
        assertFalse(app.getCookie().startsWith("free_mobile_"));
        // A second launch of the same user goes straight to the call screen.
        VeldatroMainActivity again = launch();
        callReady(again);
        // The absence of the registration screen on the second launch shows that the stored
        // session was reused.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.TAG));
    }

    @Test
    public void registerWithExistingEmailShowsPopup() {
        String email = email();
        // The email already has an account before the app tries to register it again with a
        // different password.
        newUser(email, "secret");
        VeldatroMainActivity activity = launch();
        View form = register(activity, email, "other", "other");
        // Waiting until the register button is enabled again gives the backend's answer time to
        // arrive before the latest toast is read.
        TestSupport.await(() -> form.findViewById(R.id.button_registry).isEnabled());
        assertEquals(app.getString(R.string.register_user_already_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isUserAuthorized());
    }

    @Test
    public void registrationValidationShowsErrorsAndSendsNothing() {
        VeldatroMainActivity activity = launch();
        // "user@" fails the email check and "abc" differs from "abd", so both password fields
        // carry the not-equal error alongside the email field's error.
        View form = register(activity, "user@", "abc", "abd");
        assertEquals(app.getString(R.string.register_email_is_incorrect), error(form, R.id.input_layout_email));
        assertEquals(app.getString(R.string.register_passwords_not_equals), error(form, R.id.input_layout_password));
        assertEquals(app.getString(R.string.register_passwords_not_equals), error(form, R.id.input_layout_password2));

        // On the same form, a new valid email clears the email error. The two empty passwords are
        // equal, so the second field gets the too-short error instead.
        register(activity, email(), "", "");
        assertNull(error(form, R.id.input_layout_email));
        assertEquals(app.getString(R.string.register_password_too_short), error(form, R.id.input_layout_password2));
        // Passwords that differ only by a space differ.
        register(activity, email(), "secret", "secret ");
        assertEquals(app.getString(R.string.register_passwords_not_equals), error(form, R.id.input_layout_password2));
        // None of the three attempts opened a dialog or authorized anyone.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(app.isUserAuthorized());
    }

    @Test
    public void loginWrongPasswordShowsPopupAndCorrectOneReachesCallScreen() {
        String email = email();
        String cookie = newUser(email, "secret");
        VeldatroMainActivity activity = launch();
        View form = login(activity, email, "wrong");
        // The same wait as in registration, here on the login button.
        TestSupport.await(() -> form.findViewById(R.id.button_login).isEnabled());
        assertEquals(app.getString(R.string.login_incorrect_email_or_password), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isUserAuthorized());

        ((EditText) form.findViewById(R.id.input_password)).setText("secret");
        form.findViewById(R.id.button_login).performClick();
        CallFragment call = callReady(activity);
        // The logged-in app holds exactly the cookie that newUser returned when it created the
        // account.
        assertEquals(cookie, app.getCookie());
        assertEquals("50 CREDITS", text(call.getView(), R.id.balance));
    }

    @Test
    public void loginValidationShowsErrorsAndSendsNothing() {
        // "abc" is not an email and the empty password is too short, so both fields show errors.
        View form = login(launch(), "abc", "");
        assertEquals(app.getString(R.string.register_email_is_incorrect), error(form, R.id.input_layout_email));
        assertEquals(app.getString(R.string.register_password_too_short), error(form, R.id.input_layout_password));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** The app is closed while a login, then a registration, is on its way; the answers find no screen. */
    @Test
    public void answersAfterTheAppIsClosedAreDropped() {
        String email = email();
        newUser(email, "secret");
        // setup() runs the activity to the resumed state; pause, stop and destroy then close it
        // while the login request is still pending.
        ActivityController<VeldatroMainActivity> shown = Robolectric.buildActivity(VeldatroMainActivity.class).setup();
        login(shown.get(), email, "secret");
        shown.pause().stop().destroy();
        shown = Robolectric.buildActivity(VeldatroMainActivity.class).setup();
        register(shown.get(), email(), "secret", "secret");
        shown.pause().stop().destroy();
        // Waits until both pending answers are delivered. The test passes if handling them with
        // the screens destroyed throws nothing.
        TestSupport.awaitRequests();
    }

    @Test
    public void skipReachesCallScreenAsFreeUser() throws Exception {
        VeldatroMainActivity activity = launch();
        // The registration screen's login link opens the login screen, whose skip button enters
        // without an account.
        screen(activity, RegistrationFragment.class).getView().findViewById(R.id.login).performClick();
        screen(activity, LoginFragment.class).getView().findViewById(R.id.button_skip).performClick();
        CallFragment call = callReady(activity);
        // The free cookie is "free_mobile_" followed by the device's Android id.
        assertEquals("free_mobile_" + app.getAndroidId(), app.getCookie());
        assertFalse(app.isUserAuthorized());
        // The expected balance comes from the backend for that cookie rather than being a fixed
        // number.
        int balance = new JSONObject(post("/api/get-balance", "cookie", app.getCookie())).getInt("balance");
        assertEquals(balance + " CREDITS", text(call.getView(), R.id.balance));
    }

    @Test
    public void balanceHistoryShowsSignUpBonus() {
        // launchAs opens the app already logged in as the cookie that newUser returned.
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);
        // Row 1 of the settings list opens the balance history.
        tapRow(activity, 1);
        // Robolectric records the started activity instead of launching it, so the test builds
        // BalanceHistoryActivity from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        BalanceHistoryActivity history = Robolectric.buildActivity(BalanceHistoryActivity.class, started).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list);
        // The list becomes visible once the history has loaded.
        TestSupport.await(() -> list.getVisibility() == View.VISIBLE);

        View row = list.getAdapter().getView(0, null, list);
        // A new user's history holds one entry: the 50-credit payment given at sign-up.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.PAYMENT), text(row, R.id.type));
        assertEquals("+50 credits", text(row, R.id.amount));

        // A session the backend no longer knows gets no history: the screen says so.
        app.setUserId("unknown");
        // A fresh activity built from the same intent loads the history again, now with that user
        // id.
        Robolectric.buildActivity(BalanceHistoryActivity.class, started).setup();
        TestSupport.await(() -> app.getString(R.string.server_is_unavailable).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void giftCreditsMovesThemToAnotherUser() throws Exception {
        String to = newUser(email(), "secret");
        // The recipient is addressed by the referalId the backend returns for their cookie.
        String toId = new JSONObject(post("/api/get-user-data", "cookie", to)).getString("referalId");
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);
        // Row 2 of the settings list opens the gift screen.
        tapRow(activity, 2);
        View form = screen(activity, GiftCreditsFragment.class).getView();
        // The field the user typed in has the focus, which the screen reads.
        shadowOf(activity).setCurrentFocus(form.findViewById(R.id.to));
        // Sending 30 of the sender's 50 credits leaves the sender with 20 and raises the recipient
        // from 50 to 80.
        send(form, "30", toId);

        TestSupport.await(() -> app.getString(R.string.gift_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, app.getUserData().getBalance());
        assertEquals(80, new JSONObject(post("/api/get-balance", "cookie", to)).getInt("balance"));
    }

    @Test
    public void giftValidationRefusesBadAmountOrRecipient() {
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);
        tapRow(activity, 2);
        View form = screen(activity, GiftCreditsFragment.class).getView();
        // Each bad form leaves its own toast. First comes an empty amount. Then comes 29, one
        // below the 30 that passes the amount check and reaches the recipient check. Last comes an
        // empty recipient.
        send(form, "", "1001");
        assertEquals(app.getString(R.string.gift_credits_amount_not_empty), ShadowToast.getTextOfLatestToast());
        send(form, "29", "1001");
        assertEquals(app.getString(R.string.gift_min_transfer), ShadowToast.getTextOfLatestToast());
        send(form, "30", "");
        assertEquals(app.getString(R.string.gift_user_id_not_empty), ShadowToast.getTextOfLatestToast());
        // The balance is still the 50 sign-up credits, so none of the three gifts was sent.
        assertEquals(50, app.getUserData().getBalance());

        // GiftCreditsActivity, the older screen, refuses an empty amount too.
        GiftCreditsActivity old = Robolectric.buildActivity(GiftCreditsActivity.class).setup().get();
        // The older screen's form is found under its coordinator view, which send searches for the
        // same field ids.
        send(old.findViewById(R.id.coordinator), "", "1001");
        assertEquals(app.getString(R.string.gift_credits_amount_not_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenCodecIsStoredAndApplied() throws Exception {
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);
        // Row 3 of the settings list opens the codec screen.
        tapRow(activity, 3);
        RadioGroup codecs = (RadioGroup) screen(activity, SelectCodecFragment.class).getView().findViewById(R.id.radioGroup);
        // A new user starts with PCMU selected.
        assertEquals(R.id.pcmu, codecs.getCheckedRadioButtonId());
        codecs.check(R.id.pcma);
        // Checking a button stores its codec string at once and makes it the only active codec in
        // the pjsua application.
        assertEquals("PCMA/8000/1", app.getCodecFromStorage());
        assertEquals("[PCMA/8000/1]", PjsuaApplicationTest.active(app.getPjsuaApplication()).toString());

        // SelectCodecActivity shows the stored choice and applies a new one the same way.
        SelectCodecActivity old = Robolectric.buildActivity(SelectCodecActivity.class).setup().get();
        RadioGroup oldCodecs = (RadioGroup) old.findViewById(R.id.radioGroup);
        // The older screen starts from the stored PCMA choice.
        assertEquals(R.id.pcma, oldCodecs.getCheckedRadioButtonId());
        oldCodecs.check(R.id.opus);
        assertEquals("opus/48000/2", app.getCodecFromStorage());
        assertEquals("[opus/48000/2]", PjsuaApplicationTest.active(app.getPjsuaApplication()).toString());
    }

    /**
     * Fills and submits the registration form of whichever RegistrationFragment is shown. The form
     * is returned so callers can read field errors or wait on its button.
     */
    private static View register(VeldatroMainActivity activity, String email, String password, String password2) {
        View form = screen(activity, RegistrationFragment.class).getView();
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        ((EditText) form.findViewById(R.id.input_password2)).setText(password2);
        form.findViewById(R.id.button_registry).performClick();
        return form;
    }

    /**
     * From the registration screen to the login screen, and a login with those values.
     */
    private static View login(VeldatroMainActivity activity, String email, String password) {
        screen(activity, RegistrationFragment.class).getView().findViewById(R.id.login).performClick();
        View form = screen(activity, LoginFragment.class).getView();
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        form.findViewById(R.id.button_login).performClick();
        // Returns the login form so callers can wait on its button or retype the password.
        return form;
    }

    /**
     * Fills the amount and recipient and taps send; it works on either gift screen because both
     * use these ids.
     */
    private static void send(View form, String amount, String to) {
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        ((EditText) form.findViewById(R.id.to)).setText(to);
        form.findViewById(R.id.send).performClick();
    }

    /**
     * Converts the layout's error to a String, or null when none is set, so assertNull can check
     * that an error was cleared.
     */
    private static String error(View form, int layout) {
        CharSequence error = ((TextInputLayout) form.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }
}
