/*
 * Exercises the payment screen reached at menu position 2. The tests cover the buttons shown for
 * the current flags and locale, the amount list behind one button, the empty store list and
 * voucher redemption. click idles the main looper after each tap so that the resulting fragment
 * change has happened before the next lookup. page fetches whatever URL the WebView last loaded,
 * so the tests that call it need the backend that URL points to.
 */
package com.veldatro.android;

import static com.veldatro.android.EarnTest.launch;
import static com.veldatro.android.StartTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static void click(VeldatroMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(VeldatroMainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The page the WebView shows: its URL and the backend's answer to it. */
    private static String page(VeldatroMainActivity activity) throws Exception {
        // Robolectric's WebView fetches nothing, so the last loaded URL is opened directly to get
        // the backend's answer.
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            // The URL and the body are joined with a newline, so a check ending in \n pins the end
            // of the URL: "&amount=5\n" fails if more parameters follow.
            return url + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void skrillAmountOpensItsPaymentPage() throws Exception {
        VeldatroMainActivity activity = launch();
        menu(activity, 2);
        click(activity, R.id.skrill);
        ListView list = activity.findViewById(R.id.list);
        // The row view is built straight from the adapter, with no layout, to read its amount and
        // price texts.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("500 credits", ((TextView) first.findViewById(R.id.amount)).getText().toString());
        assertEquals("5 $", ((TextView) first.findViewById(R.id.price)).getText().toString());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String page = page(activity);
        // The cookie is the one the application holds after launch, and the amount 5 comes from
        // the tapped 5 $ row.
        assertTrue(page, page.contains("/api/create-moneybookers-view?cookie=" + MyApplication.getInstance().getCookie() + "&amount=5\n"));
        assertTrue(page, page.contains("Amount: 5 $"));
    }

    @Test
    public void googlePlayWithoutStoreSellsNothing() {
        VeldatroMainActivity activity = launch();
        menu(activity, 2);
        // The gw button lists nothing here: the list stays empty, nothing is offered for purchase
        // and the balance stays at 50.
        click(activity, R.id.gw);
        assertEquals(View.VISIBLE, visibility(activity, R.id.emptyWrapper));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(activity.getBuyItems().isEmpty());
        assertEquals(50, MyApplication.getInstance().getUserData().getBalance());
    }

    @Test
    public void voucherCreditsOnceAndRejectsWrongCode() {
        VeldatroMainActivity activity = launch();
        menu(activity, 2);
        click(activity, R.id.voucher);
        EditText code = activity.findViewById(R.id.code);
        code.setText("NOSUCHCODE");
        click(activity, R.id.send);
        // The wrong-code toast comes from a request's answer, so the test waits for it instead of
        // checking right after the tap.
        TestSupport.await(() -> activity.getString(R.string.voucher_invalid_code).equals(ShadowToast.getTextOfLatestToast()));

        // Spaces around the code do not stop it from being accepted.
        code.setText(" GIFT250 ");
        click(activity, R.id.send);
        TestSupport.await(() -> visibility(activity, R.id.success_wrap) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, R.id.wrap));
        click(activity, R.id.ok);
        // After ok, the balance rises from the 50 seen after launch to 300.
        TestSupport.await(() -> MyApplication.getInstance().getUserData().getBalance() == 300);

        // The screen is opened anew and the code that was just redeemed is sent a second time.
        menu(activity, 2);
        click(activity, R.id.voucher);
        ((EditText) activity.findViewById(R.id.code)).setText("GIFT250");
        click(activity, R.id.send);
        TestSupport.await(() -> activity.getString(R.string.voucher_already_activated).equals(ShadowToast.getTextOfLatestToast()));

        // The answer to a code sent just before leaving the screen finds no screen.
        activity.findViewById(R.id.send).performClick();
        menu(activity, 0);
        // Waits for the outstanding request so that its answer is handled while the test still
        // runs, after position 0 has replaced the payment screen.
        TestSupport.awaitRequests();
    }

    /** Outside "ru" the flags decide Skrill and Google Play; the Yandex buttons stay hidden. */
    @Test
    public void paymentButtonsFollowFlags() {
        VeldatroMainActivity activity = launch();
        menu(activity, 2);
        assertEquals(View.VISIBLE, visibility(activity, R.id.skrill));
        assertEquals(View.VISIBLE, visibility(activity, R.id.gw));
        assertEquals(View.GONE, visibility(activity, R.id.webmoney));
        MyApplication.getInstance().getUserData().setMoneybookersEnabled(false);
        MyApplication.getInstance().getUserData().setWalletEnabled(false);
        // The screen is left and reopened so that the changed flags are seen.
        menu(activity, 0);
        menu(activity, 2);
        assertEquals(View.GONE, visibility(activity, R.id.skrill));
        assertEquals(View.GONE, visibility(activity, R.id.gw));
        // The voucher button depends on neither flag.
        assertEquals(View.VISIBLE, visibility(activity, R.id.voucher));
    }

    /** In "ru" Skrill goes, and each Yandex button opens its own kind of payment page. */
    @Test
    @Config(qualifiers = "ru")
    public void russianShowsYandexButtons() throws Exception {
        VeldatroMainActivity activity = launch();
        menu(activity, 2);
        assertEquals(View.GONE, visibility(activity, R.id.skrill));
        int[] buttons = {R.id.webmoney, R.id.yandexmoney, R.id.yandexcard};
        // Each row holds the screen title, the type parameter that ends the page URL, and text
        // that the backend page must contain.
        String[][] expected = {{"WEBMONEY", "&type=WM", "WebMoney"}, {"Yandex Money", "&type=PC", "Yandex Money"},
                {"VISA/MASTERCARD", "&type=AC", "Bank card"}};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, visibility(activity, buttons[i]));
            click(activity, buttons[i]);
            assertEquals(expected[i][0], ((TextView) activity.findViewById(R.id.title)).getText().toString());
            String page = page(activity);
            assertTrue(page, page.contains(expected[i][1] + "\n") && page.contains(expected[i][2]));
            // The menu button leads back to the payment screen, so the next button can be checked
            // and tapped.
            click(activity, R.id.menu);
        }
    }
}
