/*
 * Tests the call screen under Robolectric. launch brings a new user to a ready call screen with
 * rates loaded, and dial taps one dialpad key per character. call reads the pjsua2 Call that
 * CallFragment keeps in its private currentCall field, so a test can act as the far end: answer,
 * hang up busy, or read the DTMF sent. Server answers and call events arrive asynchronously, so
 * every check after an action first waits through TestSupport.await or idles the main looper.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.PartnersListFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The dialpad and a call on the call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The keys are ordered like the string "0123456789*#" in dial, so a character's index there
     * picks its key; '#' maps to the backspace key id.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.backspace};

    /** The app launched by a new user, on the call screen with the call button enabled and the rates loaded. */
    static VeldatroMainActivity launch(boolean offerTestCall) {
        // The flag is set to the opposite of offerTestCall.
        MyApplication.getInstance().setCheckTestCall(!offerTestCall);
        VeldatroMainActivity activity = EarnTest.launch();
        StartTest.callReady(activity);
        // The rates are needed for the country name and the price that dialling shows.
        TestSupport.await(() -> !MyApplication.getInstance().getRates().isEmpty());
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        return activity;
    }

    /** Taps the dialpad keys of the digits. */
    static void dial(VeldatroMainActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // "4930123" taps four, nine, three, zero, one, two and three. '*' is index 10 and
            // picks R.id.star. A character not in the string gives index -1 and an
            // ArrayIndexOutOfBoundsException.
            activity.findViewById(KEYS["0123456789*#".indexOf(c)]).performClick();
        }
    }

    static String text(VeldatroMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The call the call screen has placed, for the far end's part. */
    private static org.pjsip.pjsua2.Call call(VeldatroMainActivity activity) throws Exception {
        // Reflection is used because the field is private. The field is still null when no call
        // was placed, as the cancel test checks.
        Field field = CallFragment.class.getDeclaredField("currentCall");
        field.setAccessible(true);
        return (org.pjsip.pjsua2.Call) field.get(activity.getSupportFragmentManager().findFragmentByTag(CallFragment.TAG));
    }

    private static AlertDialog awaitDialog(String message) {
        // The message is matched too, since an earlier dialog may still be the latest one shown.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen is ready for a new call: call button, balance button, no proximity lock held. */
    private static void assertReady(VeldatroMainActivity activity) {
        assertEquals("Call", text(activity, R.id.call_btn));
        assertTrue(activity.findViewById(R.id.balance).isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void dialCallAnswerDtmfAndHangUp() throws Exception {
        VeldatroMainActivity activity = launch(false);
        // The prefix 49 names Germany as soon as it is dialled.
        dial(activity, "4930123");
        assertEquals("Germany (49)", text(activity, R.id.selCountry));
        // Advances the main looper's clock by 500 ms before the time-left text is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Fifty credits at 1 credit per minute give "50 min".
        TestSupport.await(() -> text(activity, R.id.time_left).equals("50 min"));
        assertEquals("1 credits/min", text(activity, R.id.price));

        activity.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> text(activity, R.id.timer).equals("Calling…"));
        // The far end answers, which turns the call button into "Hang up".
        call(activity).remoteAnswer();
        TestSupport.await(() -> text(activity, R.id.call_btn).equals("Hang up"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callfMicrophone).getVisibility());
        // During a call the keys send DTMF instead of editing the number, so "5#" reaches the
        // call.
        dial(activity, "5#");
        assertEquals("5#", call(activity).getDialedDtmf());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.callfMicrophone).performClick();
        activity.findViewById(R.id.callfSpeaker).performClick();
        // Both taps switch their feature on: the microphone is muted and the speaker is on.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        assertEquals(R.drawable.button_microphone_up,
                shadowOf(((ImageView) activity.findViewById(R.id.callfMicrophone)).getDrawable()).getCreatedFromResId());

        // The same button now hangs up, and the screen returns to showing call info with no
        // dialog.
        activity.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> text(activity, R.id.call_btn).equals("Call"));
        assertEquals(View.GONE, activity.findViewById(R.id.timer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.callfMicrophone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_info).getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void prefixOfAKnownCountryIsColouredAndNamed() {
        VeldatroMainActivity activity = launch(false);
        EditText phone = (EditText) activity.findViewById(R.id.phone);
        // "38044" starts with Ukraine's 380, so only the first three characters are coloured.
        dial(activity, "38044");
        ForegroundColorSpan[] spans = phone.getText().getSpans(0, phone.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(activity.getResources().getColor(R.color.sidebarb), spans[0].getForegroundColor());
        assertEquals(3, phone.getText().getSpanEnd(spans[0]));
        assertEquals("Ukraine (380)", text(activity, R.id.selCountry));
        // With the cursor after "380", the next key inserts there, giving "380944" with the cursor
        // at 4.
        phone.setSelection(3);
        dial(activity, "9");
        assertEquals("380944", phone.getText().toString());
        assertEquals(4, phone.getSelectionStart());

        // After a long press on delete and a new "0", the number matches no country. It has no
        // colour, and the label is back to "Select country".
        activity.findViewById(R.id.delete).performLongClick();
        dial(activity, "0");
        assertEquals(0, phone.getText().getSpans(0, 1, ForegroundColorSpan.class).length);
        assertEquals("Select country", text(activity, R.id.selCountry));
    }

    @Test
    public void shortNumberIsNotDialledAndMalformedOneIsRefused() {
        VeldatroMainActivity activity = launch(false);
        // Four digits are too few, so the tap leaves the button at "Call".
        dial(activity, "1234");
        activity.findViewById(R.id.call_btn).performClick();
        assertEquals("Call", text(activity, R.id.call_btn));
        // "1234*" is long enough to send. The button shows "Cancel" until the server refuses the
        // number, and then the screen is ready again.
        dial(activity, "*");
        activity.findViewById(R.id.call_btn).performClick();
        assertEquals("Cancel", text(activity, R.id.call_btn));
        TestSupport.await(() -> "Invalid phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertReady(activity);
    }

    @Test
    public void cancelledFailedOrUnreadableCallRequestLeavesTheScreenReadyToCall() throws Exception {
        VeldatroMainActivity activity = launch(false);
        dial(activity, "4930123");
        activity.findViewById(R.id.call_btn).performClick();
        activity.findViewById(R.id.call_btn).performClick(); // cancels before the server answers
        assertReady(activity);
        // The cancelled request's answer must still start no call.
        TestSupport.awaitRequests();
        assertNull(call(activity));

        String server = MyApplication.SERVER;
        try {
            MyApplication.SERVER = "https://voip-server.example:1"; // nothing listens there
            activity.findViewById(R.id.call_btn).performClick();
            // A connection failure shows server_is_unavailable with the wake lock released, and
            // the negative button dismisses it.
            AlertDialog failed = awaitDialog(activity.getString(R.string.server_is_unavailable));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertReady(activity);

            MyApplication.SERVER = server + "/api/get-balance#"; // every request gets the balance: no error code
            activity.findViewById(R.id.call_btn).performClick();
            // An answer without an error code also ends back at "Call".
            TestSupport.await(() -> text(activity, R.id.call_btn).equals("Call"));
            assertReady(activity);
        } finally {
            MyApplication.SERVER = server;
        }
        // Back on the real server the next press places a call, so none of the failures left the
        // screen stuck.
        activity.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> text(activity, R.id.timer).equals("Calling…"));
    }

    @Test
    public void withoutCreditsTheCallOffersEarning() {
        VeldatroMainActivity activity = launch(false);
        // The backend now holds no credits for this user, so the call attempt shows the
        // not-enough-funds dialog, whose positive button opens PartnersListFragment.
        backend.VoipBackend.setBalance(MyApplication.getInstance().getCookie(), 0);
        dial(activity, "4930123");
        activity.findViewById(R.id.call_btn).performClick();
        AlertDialog dialog = awaitDialog(activity.getString(R.string.not_enought_funds));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root_frame) instanceof PartnersListFragment);
    }

    @Test
    public void aLongCallAsksForARating() throws Exception {
        VeldatroMainActivity activity = launch(false);
        dial(activity, "4930123");
        activity.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> text(activity, R.id.timer).equals("Calling…"));
        call(activity).remoteAnswer();
        // A minute of answered call followed by a hang-up brings the rating request. Accepting it
        // opens the app's store page and marks the user as having rated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        activity.findViewById(R.id.call_btn).performClick();
        AlertDialog dialog = awaitDialog(activity.getString(R.string.enjoy_free_calling));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.veldatro.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MyApplication.getInstance().getUserData().isRatedApp());
    }

    @Test
    public void acceptedTestCallRingsAndABusyEndIsShown() throws Exception {
        // launch(true) lets the app offer a test call, and accepting it fills in "12345678" and
        // dials it.
        VeldatroMainActivity activity = launch(true);
        AlertDialog offer = awaitDialog(activity.getString(R.string.test_call_msg));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345678", text(activity, R.id.phone));
        TestSupport.await(() -> text(activity, R.id.timer).equals("Calling…"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callfSpeaker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_info).getVisibility());

        // The far end hangs up with 486 Busy Here. The screen then shows "Busy" on the timer and
        // an enabled "Call" button.
        CallOpParam busy = new CallOpParam();
        busy.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
        call(activity).hangup(busy);
        TestSupport.await(() -> text(activity, R.id.timer).equals("Busy"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer).getVisibility());
        assertTrue(activity.findViewById(R.id.call_btn).isEnabled());
        assertEquals("Call", text(activity, R.id.call_btn));
    }
}
