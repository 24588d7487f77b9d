/*
 * Checks the rates screen and RateDetailsActivity, which lists one country's directions grouped
 * under section rows. The first test waits for the application's rate list to load, picks a
 * country from the rates screen and follows the started intent. directions builds
 * RateDetailsActivity from an intent, waits for its list to show and checks that the title shows
 * the country name.
 */
package com.veldatro.android;

import static com.veldatro.android.HistoryTest.layout;
import static com.veldatro.android.HistoryTest.text;
import static com.veldatro.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rates from the side menu and a country's directions. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    @Test
    public void ratesListCountriesAndOpenTheirDirections() {
        VeldatroMainActivity activity = HistoryTest.launch(0);
        // The rates screen is opened only once MyApplication holds rates, so its list is filled
        // when read.
        await(() -> !MyApplication.getInstance().getRates().isEmpty());
        ListView rates = HistoryTest.openMenu(activity, 1, "RatesFragment").getView().findViewById(R.id.rates);
        // A ListView makes row views only when laid out, so layout runs before getChildAt.
        layout();
        assertEquals(12, rates.getCount());
        assertEquals("Germany", text(rates.getChildAt(3), R.id.name));
        assertEquals("1/min.", text(rates.getChildAt(3), R.id.min_price));
        rates.performItemClick(rates.getChildAt(3), 3, 3);

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), details.getComponent().getClassName());
        ListView list = directions(details);
        // Two section rows, MOBILE and LANDLINE, sit among the five directions, giving seven rows.
        String[] rows = {"MOBILE", "Germany - Mobile 15", "Germany - Mobile 16", "Germany - Mobile 17",
                "LANDLINE", "Germany - Berlin", "Germany - Munich"};
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(list.getChildAt(i), R.id.name));
        }
        assertEquals("3/min.", text(list.getChildAt(1), R.id.price));
        assertEquals("1/min.", text(list.getChildAt(5), R.id.price));
    }

    @Test
    public void unknownCountryHasNoDirectionsAndAReplyWithoutThemShowsAnError() {
        Intent intent = new Intent(MyApplication.getInstance(), RateDetailsActivity.class).putExtra("countryName", "Atlantis");
        ListView list = directions(intent);
        assertEquals(0, list.getCount());
        // A reply with no directions field is fed straight to the activity's handler by
        // reflection.
        ReflectionHelpers.callInstanceMethod(list.getContext(), "handleGetDirectionsResponse", ClassParameter.from(String.class, "{}"));
        assertEquals(MyApplication.getInstance().getString(R.string.server_is_unavailable), ShadowToast.getTextOfLatestToast());
    }

    static ListView directions(Intent intent) {
        Activity activity = Robolectric.buildActivity(RateDetailsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_rate_details);
        // The wait ends when the list is made visible, which happens even for a country with no
        // rows.
        await(() -> list.getVisibility() == View.VISIBLE);
        layout();
        assertEquals(intent.getStringExtra("countryName"), text(activity.getWindow().getDecorView(), R.id.menu_title));
        return list;
    }
}
