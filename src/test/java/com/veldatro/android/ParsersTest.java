/*
 * Feeds hand-written JSON arrays to the commons parsers and checks which entries survive and how
 * their fields come out, then checks two formatting rules of CallHistoryView. The arrays use
 * unquoted keys and single quotes, which org.json's lenient reader accepts. The rate, balance and
 * direction parsers drop bad entries and keep the rest, while the call history parser fails as a
 * whole on a bad entry. The header helper at the end builds a bare CallHistoryView, so only its
 * date text varies.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.veldatro.android.commons.BalanceHistoryJsonParser;
import com.veldatro.android.commons.BalanceHistoryView;
import com.veldatro.android.commons.BalanceHistoryViewType;
import com.veldatro.android.commons.CallHistoryJsonParser;
import com.veldatro.android.commons.RateDirection;
import com.veldatro.android.commons.RateDirectionJsonParser;
import com.veldatro.android.commons.RateItem;
import com.veldatro.android.commons.RatesJsonParser;
import com.veldatro.android.domain.CallHistoryView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON parsers of commons/ and the call history's date header and duration rules. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void ratesDropAnEntryWithoutIsoCodeAndSkipAnIncompleteOne() throws Exception {
        // Entry 0 has no isoCode, entry 1 has neither name nor minPrice, and only entry 2 is
        // complete.
        JSONArray json = new JSONArray("[{name:'Nowhere',phonePrefix:'0',minPrice:'1'},"
                + "{isoCode:'fr',phonePrefix:'33'},{name:'Germany',isoCode:'de',phonePrefix:'49',minPrice:'1.5'}]");
        RatesJsonParser parser = new RatesJsonParser();
        // getItem answers null for the entry without isoCode rather than throwing.
        assertNull(parser.getItem(json.getJSONObject(0)));
        List<RateItem> rates = parser.parseRates(json);
        assertEquals(1, rates.size());
        assertEquals("Germany", rates.get(0).getName());
        assertEquals("de", rates.get(0).getFlag());
        assertEquals("49", rates.get(0).getPhonePrefix());
        assertEquals("1.5", rates.get(0).getMinPrice());
    }

    @Test
    public void balanceHistorySkipsAMalformedEntry() throws Exception {
        // Of the three entries only the last is kept: the first has no amount, and the second, of
        // type LOTTERY, is dropped too.
        List<BalanceHistoryView> items = new BalanceHistoryJsonParser().parse(new JSONArray("["
                + "{date:'01-02-2024 10:00',type:'PAYMENT'},"
                + "{date:'01-02-2024 10:30',type:'LOTTERY',amount:5},"
                + "{date:'02-02-2024 11:30',type:'REF_BONUS',amount:25}]"));
        assertEquals(1, items.size());
        assertEquals("02-02-2024 11:30", items.get(0).getDate());
        assertEquals(BalanceHistoryViewType.REF_BONUS, items.get(0).getType());
        assertEquals(25, items.get(0).getAmount());
    }

    @Test
    public void callHistoryKeepsAnOptionalRecordingAndRejectsAMalformedEntry() throws Exception {
        CallHistoryJsonParser parser = new CallHistoryJsonParser();
        List<CallHistoryView> calls = parser.parse(new JSONArray("["
                + "{id:7,duration:125,phone:'+491511',date:'01-02-2024 10:00',downloadUrl:'https://r/7'},"
                + "{id:8,duration:0,phone:'+331',date:'01-02-2024 11:00'}]"));
        assertEquals(7, calls.get(0).getId());
        assertEquals("+491511", calls.get(0).getPhone());
        assertEquals("https://r/7", calls.get(0).getDownloadUrl());
        // downloadUrl is optional, so the second call has none and holds null.
        assertNull(calls.get(1).getDownloadUrl());
        // Unlike the other parsers, an entry without duration and date makes the whole parse throw
        // instead of being skipped.
        assertThrows(RuntimeException.class, () -> parser.parse(new JSONArray("[{id:9,phone:'1'}]")));
    }

    @Test
    public void rateDirectionsKeepTheRawPriceAndSkipAMalformedEntry() throws Exception {
        List<RateDirection> directions = new RateDirectionJsonParser().parse(new JSONArray("["
                + "{name:'Berlin',price:'0.50'},{name:'Munich'}]"));
        assertEquals(1, directions.size());
        assertEquals("Berlin", directions.get(0).getName());
        // The price stays the raw string, so the trailing zero of 0.50 survives.
        assertEquals("0.50", directions.get(0).getPrice());
    }

    @Test
    public void dateHeaderIsTodayYesterdayTheDateOrHash() {
        Context context = RuntimeEnvironment.getApplication();
        // The pattern matches the date text that the call parser receives, so the helper is fed
        // strings in the same form.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        assertEquals("Today", header(context, format.format(new Date(now))));
        // A time 30 hours back must read Yesterday, and 5 days back falls to the plain
        // day-month-year form without the time.
        assertEquals("Yesterday", header(context, format.format(new Date(now - 30 * hour))));
        Date older = new Date(now - 5 * 24 * hour);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(older),
                header(context, format.format(older)));
        // Text that does not parse as a date gets the header #, even when that text is the word
        // yesterday.
        assertEquals("#", header(context, "yesterday"));
    }

    @Test
    public void durationPadsOnlyOneDigitRemainders() {
        // 125 seconds is 2 minutes and 5 seconds, padded to 05, while 130 gives 10, which needs no
        // padding.
        assertEquals("2:05", CallHistoryView.formatMinutesAndSeconds(125));
        assertEquals("2:10", CallHistoryView.formatMinutesAndSeconds(130));
    }

    private static String header(Context context, String date) {
        // The other constructor arguments are fixed, so only the date text changes from one call
        // to the next.
        return new CallHistoryView(1, 0, "1", date).getFormatDate(context);
    }
}
