/*
 * Drives the caller ID flow end to end against the test backend. A new user without enough credits
 * first sees the not-allowed screen, and a simulated store purchase then raises the balance. The
 * user enters a phone number, submits the SMS code the backend recorded, sees the confirmed number
 * and resets it. Each reopen starts from the settings row, so the screen chosen reflects the
 * status the backend holds at that moment. A second pass closes the activity right after each tap,
 * and a last step checks that an unknown session gets a toast rather than a crash.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.veldatro.android.fragments.callerid.ConfirmedCallerIdFragment;
import com.veldatro.android.fragments.callerid.NotAllowedCallerIdFragment;
import com.veldatro.android.fragments.callerid.SetActivationCodeFragment;
import com.veldatro.android.fragments.callerid.SetCallerIdFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    /**
     * Used for every number submission, for the backend's SMS code lookup and for comparing with
     * the confirmed screen.
     */
    private static final String PHONE = "+15551234567";

    /**
     * Controller of the caller ID activity last built by open(); leave() closes this one, so every
     * leave() must follow an open().
     */
    private static ActivityController<CallerIdActivity> shown;

    /** Opens caller ID from settings and returns the screen the backend's status picked. */
    private static View open(VeldatroMainActivity main, Class<?> expected) {
        // The first settings row starts caller ID. Robolectric only records the intent it fires,
        // so the intent is replayed into a freshly built activity.
        SettingsTest.tapRow(main, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        shown = Robolectric.buildActivity(CallerIdActivity.class, intent).setup();
        return await(shown.get(), expected);
    }

    /** The user closes caller ID before the answer to the last tap comes: it finds no screen. */
    private static void leave() {
        shown.get().findViewById(R.id.menu_back).performClick();
        // Destroying the activity right after the tap means the answer to that request arrives
        // with no screen; awaitRequests lets it finish inside this test, so a crash there shows up
        // here.
        shown.pause().stop().destroy();
        TestSupport.awaitRequests();
    }

    /**
     * Needs the frame's fragment to be exactly the expected class (a subclass would not match)
     * with its view made, then requires the progress overlay hidden, so a screen still loading
     * fails.
     */
    private static View await(CallerIdActivity activity, Class<?> expected) {
        TestSupport.await(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
            return shown != null && shown.getClass() == expected && shown.getView() != null;
        });
        assertEquals(View.GONE, activity.findViewById(R.id.progress_wrap).getVisibility());
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /**
     * With a refusal, waits for that toast and for next to be enabled again, so a following submit
     * does not tap a disabled button. With null it returns at once and the caller waits for the
     * next screen itself.
     */
    private static void submit(View screen, int field, String text, String refusal) {
        ((TextView) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.next).performClick();
        if (refusal != null) {
            TestSupport.await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
            TestSupport.await(() -> screen.findViewById(R.id.next).isEnabled());
        }
    }

    @Test
    public void callerIdStatusesFromNotAllowedToConfirmedAndReset() {
        VeldatroMainActivity main = EarnTest.launch();
        View screen = open(main, NotAllowedCallerIdFragment.class);
        // The new user starts at 50 credits (50 + 500 = 550 below), so the threshold this message
        // implies is 150.
        assertEquals("To activate caller ID, earn 100 more credits.",
                ((TextView) screen.findViewById(R.id.activate_caller_id)).getText().toString());

        // The user buys 500 credits on Google Play: the store's answer reaches the main activity.
        Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"credits_500\","
                + "\"developerPayload\":\"order" + System.nanoTime() + "\",\"purchaseToken\":\"token\"}");
        // The payload's order id includes nanoTime, so each run sends a different order; the wait
        // expects 50 + 500 = 550.
        main.onActivityResult(1001, Activity.RESULT_OK, purchase);
        TestSupport.await(() -> MyApplication.getInstance().getUserData().getBalance() == 550);

        screen = open(main, SetCallerIdFragment.class);
        // "123" is refused and the screen stays, so the same view is reused for the valid number.
        submit(screen, R.id.phone, "123", "Enter a phone number");
        submit(screen, R.id.phone, PHONE, null);
        // A valid number swaps this same activity's frame to the code screen; the old view's
        // context is the activity.
        await((CallerIdActivity) screen.getContext(), SetActivationCodeFragment.class);

        // Opened again while the SMS is on its way, caller ID asks for the code.
        screen = open(main, SetActivationCodeFragment.class);
        String code = backend.VoipBackend.lastSmsCode(PHONE);
        // The wrong code is "0000" or "1111", whichever differs from the real one, so the refusal
        // is certain.
        submit(screen, R.id.code, code.equals("0000") ? "1111" : "0000", "Activation code is wrong");
        submit(screen, R.id.code, code, null);
        View confirmed = await((CallerIdActivity) screen.getContext(), ConfirmedCallerIdFragment.class);
        assertEquals(PHONE, ((TextView) confirmed.findViewById(R.id.phone)).getText().toString());

        screen = open(main, ConfirmedCallerIdFragment.class);
        assertEquals(PHONE, ((TextView) screen.findViewById(R.id.phone)).getText().toString());
        // Tapping the text on the confirmed screen resets caller ID; reopening afterwards shows
        // the backend status changed too.
        screen.findViewById(R.id.text).performClick();
        await((CallerIdActivity) screen.getContext(), SetCallerIdFragment.class);
        screen = open(main, SetCallerIdFragment.class);
        assertTrue(screen.isShown());

        // Each step again, the app closed before its answer comes.
        submit(screen, R.id.phone, PHONE, null);
        leave();
        // Opening straight to the code screen proves the number submitted before closing reached
        // the backend; its code is then accepted.
        submit(open(main, SetActivationCodeFragment.class), R.id.code, backend.VoipBackend.lastSmsCode(PHONE), null);
        leave();
        open(main, ConfirmedCallerIdFragment.class).findViewById(R.id.text).performClick();
        leave();
        // The reset sent just before closing took effect, so number entry comes back.
        assertTrue(open(main, SetCallerIdFragment.class).isShown());

        // A session the backend no longer knows gets an error, not a crash.
        MyApplication.getInstance().setUserId("unknown");
        // Built without an intent under the unknown user id; the only check is the
        // server-unavailable toast.
        Robolectric.buildActivity(CallerIdActivity.class).setup();
        TestSupport.await(() -> main.getString(R.string.server_is_unavailable).equals(ShadowToast.getTextOfLatestToast()));
    }
}
