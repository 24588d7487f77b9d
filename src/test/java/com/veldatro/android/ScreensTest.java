/*
 * Puts fragments that the side menu does not offer straight into the main activity's root frame
 * and checks their controls, and builds two custom views by hand. show commits a replace at once
 * with commitNow, so the returned view is ready without idling the looper. MenuTest.screen is used
 * afterwards to see where a button led. The card test checks that the charge listener is called
 * only for a filled form, and with the values that form holds.
 */
package com.veldatro.android;

import static com.veldatro.android.HistoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldatro.android.custom.CardDataView;
import com.veldatro.android.custom.CardDataViewListener;
import com.veldatro.android.fragments.GoogleWalletFragment;
import com.veldatro.android.fragments.PartnersListFragment;
import com.veldatro.android.fragments.PayPalFragment;
import com.veldatro.android.fragments.PaymentSystemFragment;
import com.veldatro.android.fragments.ShareFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Screens and controls that no menu opens, opened the way a host would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static View show(VeldatroMainActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_frame, fragment).commitNow();
        // commitNow has already created the fragment's view, so getView is not null here.
        return fragment.getView();
    }

    @Test
    public void shareShowsReferralLinkSharesCopiesAndGoesBackToEarn() {
        VeldatroMainActivity activity = EarnTest.launch();
        String referal = MyApplication.getInstance().getUserData().getReferalId();
        View screen = show(activity, new ShareFragment());
        // The link is the server's invite address followed by the referral id of the launched
        // user.
        assertEquals("https://voip-server.example/invite/" + referal, text(screen, R.id.link));
        assertEquals("Invite friends with your link. You get 25 credits for every friend who installs the app"
                + " and 10 credits when a friend spends credits.", text(screen, R.id.rules));

        screen.findViewById(R.id.share).performClick();
        // The share button starts a chooser, and the intent to share travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("referral id " + referal + "."));

        // Tapping the link copies its text to the clipboard and shows a toast.
        screen.findViewById(R.id.link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(screen, R.id.link), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Back from the share screen lands on PartnersListFragment.
        activity.onBackPressed();
        assertEquals(PartnersListFragment.class, MenuTest.screen(activity).getClass());
    }

    @Test
    public void payPalLoadsItsPageAndGoogleWalletWithoutStoreIsEmpty() {
        VeldatroMainActivity activity = EarnTest.launch();
        View screen = show(activity, PayPalFragment.newInstance(10));
        // The amount from newInstance and the session cookie go into the page URL as query
        // parameters.
        assertEquals("https://voip-server.example/api/create-payapal-view?cookie=" + MyApplication.getInstance().getCookie()
                + "&amount=10", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        screen.findViewById(R.id.menu).performClick();
        assertEquals(PaymentSystemFragment.class, MenuTest.screen(activity).getClass());

        screen = show(activity, new GoogleWalletFragment());
        // With no store, the wallet screen shows its empty state and hides both the list and the
        // progress wrapper.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progressWrapper).getVisibility());
        screen.findViewById(R.id.menu).performClick();
        assertEquals(PaymentSystemFragment.class, MenuTest.screen(activity).getClass());
    }

    @Test
    public void cardDataChargesOnlyAValidFormAndKeypadButtonKeepsItsValue() {
        // A bare activity from Robolectric serves as the Context for the two views built in code.
        VeldatroMainActivity activity = Robolectric.buildActivity(VeldatroMainActivity.class).setup().get();
        CardDataView card = new CardDataView(activity, Robolectric.buildAttributeSet().build());
        // What the layout inflater calls once the view's own XML element is read.
        ReflectionHelpers.callInstanceMethod(card, "onFinishInflate");
        card.setAmount(5.0);
        // The total is built from the double as given, so 5.0 keeps its decimal.
        assertEquals("Order total: $5.0", text(card, R.id.total));
        final List<Object> charge = new ArrayList<>();
        card.setCardDataViewListener(new CardDataViewListener() {
            public void makeAuth(String n, String e, String c, String h, double a, String cur, String d) {
            }

            public void makeCharge(String n, String e, String c, String h, double a, String cur, String d) {
                // Every argument is recorded in call order, so one list comparison checks them
                // all.
                charge.addAll(Arrays.asList(n, e, c, h, a, cur, d));
            }
        });

        card.findViewById(R.id.btnCharge).performClick();
        // An empty form never reaches makeCharge; instead the number, CVV and holder fields each
        // get an error.
        assertTrue(charge.isEmpty());
        for (int id : new int[] {R.id.edtCardNumber, R.id.edtCardCvv, R.id.edtCardHolderName}) {
            assertNotNull(((EditText) card.findViewById(id)).getError());
        }

        ((EditText) card.findViewById(R.id.edtCardNumber)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.edtCardCvv)).setText("123");
        ((EditText) card.findViewById(R.id.edtCardHolderName)).setText("John Smith");
        ((Spinner) card.findViewById(R.id.month_spinner)).setSelection(6);
        ((Spinner) card.findViewById(R.id.year_spinner)).setSelection(1);
        card.findViewById(R.id.btnCharge).performClick();
        // The month at spinner position 6 and the year at position 1 make the expiry 0726, and the
        // holder name is upper-cased.
        assertEquals(Arrays.asList("4111111111111111", "0726", "123", "JOHN SMITH", 5.0, "USD", ""), charge);

        PhoneKeypadButton key = new PhoneKeypadButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.value, "7").build());
        // The value comes from the value attribute given in the attribute set.
        assertEquals("7", key.getValue());
    }
}
