package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.veldatro.android.commons.UserData;
import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.RegistrationFragment;
import com.veldatro.android.fragments.RootWorkFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app and init(); the update dialog and the test-call offer.
 * Its static helpers serve the other tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserSeesRegistration() {
        VeldatroMainActivity activity = launch();
        assertNotNull(screen(activity, RegistrationFragment.class));
        assertFalse(MyApplication.getInstance().isInitCompleted());
    }

    @Test
    public void referrerIsKeptForTheNextStart() {
        MyApplication app = MyApplication.getInstance();
        app.setReferrer("1001");
        // The app keeps the referrer in preferences named after its package; 0 is MODE_PRIVATE.
        assertEquals("1001", app.getSharedPreferences(app.getPackageName(), 0).getString("referrer", ""));
    }

    @Test
    public void authorizedUserGoesThroughInitToCallScreen() throws Exception {
        MyApplication app = MyApplication.getInstance();
        String cookie = newUser(email(), "secret");
        CallFragment call = callReady(launchAs(cookie));

        UserData data = app.getUserData();
        // A new user's sign-up bonus shows as 50 credits.
        assertEquals("50 CREDITS", ((Button) call.getView().findViewById(R.id.balance)).getText().toString());
        assertEquals("voip-server.example", data.getSipServer());
        assertEquals("5060", data.getSipPort());
        assertNotNull(data.getSipPassword());
        assertNotNull(app.getPjsuaApplication().getAccount());
        // After init, PCMU is the only active codec.
        assertEquals("[PCMU/8000/1]", PjsuaApplicationTest.active(app.getPjsuaApplication()).toString());
        assertTrue(app.isInitCompleted());
        assertTrue(call.getView().findViewById(R.id.call_btn).isEnabled());
        // The current version needs no update: the latest dialog is the test-call offer.
        assertEquals(app.getString(R.string.test_call_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void oldVersionGetsUpdateDialogThatOpensStore() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // A versionName older than the backend's current one makes init show the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.6.9";
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_update_required), message(dialog));
        // The positive button opens the app's own store page.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.veldatro.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void testCallOfferedOnceUntilAnswered() throws Exception {
        VeldatroMainActivity activity = launchAs(newUser(email(), "secret"));
        callReady(activity);
        assertEquals(1, testCallOffers());

        // Declining still counts as an answer: the flag is set and the offer must not come back.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MyApplication.getInstance().isCheckTestCall());
        // The call screen again, from the side menu and on the next launch: no new offer.
        menu(activity, 0);
        callReady(activity);
        // A fresh launch in the same app must also keep the flag and make no new offer.
        callReady(launch());
        assertEquals(1, testCallOffers());
    }

    private static int testCallOffers() {
        String offer = MyApplication.getInstance().getString(R.string.test_call_msg);
        int offers = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs with the offer's text count, so the update dialog and others are
            // skipped.
            if (dialog instanceof AlertDialog && offer.equals(message((AlertDialog) dialog))) {
                offers++;
            }
        }
        return offers;
    }

    /**
     * Taps a button of the dialog; the dialog handles it on the main looper.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The condition is true at once, so this only idles the main looper for the dialog's
        // handler.
        TestSupport.await(() -> true);
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String email() {
        // nanoTime keeps addresses distinct within a run, so registering never meets an existing
        // user.
        return "user" + System.nanoTime() + "@example.com";
    }

    static VeldatroMainActivity launch() {
        return Robolectric.buildActivity(VeldatroMainActivity.class).setup().get();
    }

    /**
     * The app launched by a user whom the backend knows by that cookie.
     */
    static VeldatroMainActivity launchAs(String cookie) {
        // The cookie is stored as the user id; the launch below starts with it.
        MyApplication.getInstance().setUserId(cookie);
        return launch();
    }

    /**
     * The fragment shown in root_frame, once it is of that type.
     */
    static <T extends Fragment> T screen(VeldatroMainActivity activity, Class<T> type) {
        // Fragment transactions commit on the main looper, so the wanted screen appears only after
        // idling.
        TestSupport.await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame));
    }

    /**
     * The call screen once init has finished and its call button is enabled.
     */
    static CallFragment callReady(VeldatroMainActivity activity) {
        CallFragment call = screen(activity, CallFragment.class);
        // The view exists only once the fragment has been created; the button is enabled after
        // init.
        TestSupport.await(() -> call.getView() != null && call.getView().findViewById(R.id.call_btn).isEnabled()
                && MyApplication.getInstance().isInitCompleted());
        return call;
    }

    /**
     * Taps the side menu's item at that position.
     */
    static void menu(VeldatroMainActivity activity, int position) {
        RootWorkFragment root = (RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);
        ExpandableListView list = (ExpandableListView) root.getView().findViewById(R.id.left_menu);
        // The position serves as the id as well.
        list.performItemClick(null, position, position);
        TestSupport.await(() -> true);
    }

    /**
     * The backend's answer to a request of the app's own kind, posted with those name/value pairs.
     */
    static String post(String path, String... pairs) {
        Map<String, String> params = new HashMap<>();
        // Pairs go name, value; an odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // An array so the callbacks can set it; it stays null until an answer or an error arrives.
        String[] answer = new String[1];
        MyApplication.getInstance().doSendRequest(path, resp -> answer[0] = resp,
                error -> answer[0] = "error " + error, params, null);
        TestSupport.await(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * A user registered with the backend, sign-up bonus included: the cookie it gave.
     */
    static String newUser(String email, String password) {
        return post("/api/register", "email", email, "password", password);
    }
}
