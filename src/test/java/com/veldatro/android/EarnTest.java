/*
 * Tests the earn screen, and provides launch and openEarn for other tests. launch registers a
 * fresh user and starts the app; openEarn taps the earn menu item and waits until the offerwall
 * replaces its session object. The tests check the partner list order, the 50-credit start, a
 * daily check-in adding 5 once a day, a balance refresh from the backend, an unknown session
 * leaving the balance alone, and a check-in answered after leaving still counting. The last test
 * checks that rate-us rewards once and disappears, that share carries the referral id and that the
 * instruction dialog appears.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.commons.Partner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prisarel.offerwall.DeviceSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EarnTest {

    /** Registers a fresh user with the backend and starts the app as that user, its init done. */
    public static VeldatroMainActivity launch() {
        // Registers through StartTest and waits for the app's init flag, so tests begin with user
        // data available.
        VeldatroMainActivity activity = StartTest.launchAs(StartTest.newUser(StartTest.email(), "secret"));
        TestSupport.await(() -> MyApplication.getInstance().isInitCompleted());
        return activity;
    }

    /** Opens the earn screen and waits until the offerwall has answered its connect. */
    public static ListView openEarn(VeldatroMainActivity activity) {
        DeviceSession session = DeviceSession.getInstance(activity);
        // The wait compares identity, so it ends only when getUserSession returns a different
        // object, not when the old one changes.
        DeviceSession.UserSession before = session.getUserSession();
        StartTest.menu(activity, 3);
        TestSupport.await(() -> session.getUserSession() != before);
        return activity.findViewById(R.id.lvPartners);
    }

    /**
     * Partner names in adapter order; every item must be a Partner, or the cast fails.
     */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Partner) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static void tap(ListView list, String name) {
        // Clicks by the name's current position, since rows can disappear, then runs posted
        // main-looper work before the caller checks.
        list.performItemClick(null, names(list).indexOf(name), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void earnListChecksInOnceADayAndRefreshesBalance() {
        VeldatroMainActivity activity = launch();
        ListView list = openEarn(activity);
        assertEquals("[Tapjoy, Fyber, Ad-apps, Rate us, Share, Daily check-in]", names(list).toString());
        Button balance = activity.findViewById(R.id.balance);
        // A new user starts at 50 credits.
        TestSupport.await(() -> balance.getText().toString().equals("50 CREDITS"));

        tap(list, "Daily check-in");
        // The check-in adds 5, so 50 becomes 55. A second tap the same day gets the checkin_false
        // toast and leaves 55.
        TestSupport.await(() -> balance.getText().toString().equals("55 CREDITS"));
        assertEquals(activity.getString(R.string.checkin_true), ShadowToast.getTextOfLatestToast());
        tap(list, "Daily check-in");
        TestSupport.await(() -> activity.getString(R.string.checkin_false).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("55 CREDITS", balance.getText().toString());

        // The balance is changed only on the backend; tapping the balance button fetches it again.
        backend.VoipBackend.setBalance(MyApplication.getInstance().getCookie(), 90);
        balance.performClick();
        TestSupport.await(() -> balance.getText().toString().equals("90 CREDITS"));

        // The backend answers "null", not JSON, for a session it does not know.
        MyApplication.getInstance().setUserId("no-such-session");
        tap(list, "Daily check-in");
        // Once every request has finished the balance is still 90, so the non-JSON answer neither
        // changed it nor crashed.
        TestSupport.awaitRequests();
        assertEquals("90 CREDITS", balance.getText().toString());
    }

    @Test
    public void checkInAnsweredAfterLeavingTheScreenCounts() {
        VeldatroMainActivity activity = launch();
        ListView list = openEarn(activity);
        // Clicks without idling and switches screens before the answer comes; user data still ends
        // at 50 + 5 = 55.
        list.performItemClick(null, names(list).indexOf("Daily check-in"), 0);
        StartTest.menu(activity, 0);
        TestSupport.awaitRequests();
        assertEquals(55, MyApplication.getInstance().getUserData().getBalance());
    }

    @Test
    public void rateUsRewardsOnceAndShareSendsReferral() {
        VeldatroMainActivity activity = launch();
        ListView list = openEarn(activity);
        tap(list, "Rate us");
        // Rate us opens the store page of this very package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        // The rate-us row is gone at once, before the reward arrives.
        assertFalse(names(list).contains("Rate us"));
        Button balance = activity.findViewById(R.id.balance);
        // The reward request has no listener: ask for the balance until it has arrived.
        TestSupport.await(() -> balance.performClick() && balance.getText().toString().equals("70 CREDITS"));
        // Leaving and reopening the earn list keeps rate-us hidden; the reward is 70 - 50 = 20.
        StartTest.menu(activity, 0);
        assertFalse(names(openEarn(activity)).contains("Rate us"));

        tap(activity.findViewById(R.id.lvPartners), "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser; the SEND intent itself is its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String referal = MyApplication.getInstance().getUserData().getReferalId();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(referal));

        activity.findViewById(R.id.instruction).performClick();
        // The instruction tap shows a dialog whose message is the instruction text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.earn_text_instruction), message.getText().toString());
    }
}
