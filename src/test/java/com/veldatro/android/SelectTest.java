/*
 * Drives the dialpad's pickers end to end. A tap on the call screen starts a picker for result,
 * and the test builds that picker from the started intent. It then acts in the picker and hands
 * the picker's result back, so the dialpad shows the choice. The tests cover the country search, a
 * contact row, a row on the recent tab, a search that has filtered in the background but not yet
 * been shown, and a recent-calls answer that holds no list. The contact tests wait for the app's
 * contacts to load first, because the picker's rows come from them.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldatro.android.fragments.RecentContactFragment;
import com.veldatro.android.fragments.SelectContactFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a country, a contact or a recent number for the dialpad. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /** Taps the view, runs the picker it starts and hands the picker's result back to the call screen. */
    private static <T extends Activity> void pick(VeldatroMainActivity main, int button, Class<T> type, Consumer<T> choose) {
        main.findViewById(button).performClick();
        // Pops the intent the tap started for result; the picker is then built from this very
        // intent, so it sees the same extras the call screen sent.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type, shadowOf(started).getIntentClass());
        T picker = Robolectric.buildActivity(type, started).setup().get();
        choose.accept(picker);
        // The choose step must have set RESULT_OK in the picker; the picker's result intent is
        // then delivered to the call screen as if the picker had finished.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void pickedCountryPutsItsPrefixOnTheDialpad() {
        VeldatroMainActivity main = CallTest.launch(false);
        // the country button ignores taps within 500 ms of the last one (none yet: of the start)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pick(main, R.id.selCountry, SelectDirectionActivity.class, picker -> {
            ListView countries = (ListView) picker.findViewById(R.id.countries);
            // Before any search, the list holds one row per rate the app loaded.
            assertEquals(MyApplication.getInstance().getRates().size(), countries.getAdapter().getCount());
            picker.findViewById(R.id.searchBtn).performClick();
            ((EditText) picker.findViewById(R.id.search)).setText("GER");
            // Filtering does not finish within setText, so the test idles until exactly one
            // country is left; row 0 is then that country.
            TestSupport.await(() -> countries.getAdapter().getCount() == 1);
            countries.performItemClick(null, 0, 0);
        });
        assertEquals("49", CallTest.text(main, R.id.phone));
        assertEquals("Germany (49)", CallTest.text(main, R.id.selCountry));
    }

    @Test
    public void pickedContactOrRecentNumberGoesToTheDialpad() {
        ContactsTest.deviceContacts(1L, "Anna Berg", "4930123456");
        VeldatroMainActivity main = CallTest.launch(false);
        // The picker lists the app's contacts, so the contact load started at launch must have
        // finished before the picker opens.
        TestSupport.await(() -> !MyApplication.getInstance().getContacts().isEmpty());
        pick(main, R.id.selectContact, SelectContactActivity.class,
                picker -> ((ListView) picker.findViewById(R.id.contacts)).performItemClick(null, 0, 0));
        assertEquals("4930123456", CallTest.text(main, R.id.phone));

        // One more digit makes the number differ from the contact's, so the recent row checked
        // below can only come from the call placed here.
        CallTest.dial(main, "7");
        main.findViewById(R.id.call_btn).performClick();
        // The first tap places the call and the second ends it; waiting for the button to read
        // Call again makes sure the call is over before the picker opens.
        TestSupport.await(() -> CallTest.text(main, R.id.timer).equals("Calling…"));
        main.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> CallTest.text(main, R.id.call_btn).equals("Call"));
        main.findViewById(R.id.delete).performLongClick();
        pick(main, R.id.selectContact, SelectContactActivity.class, picker -> {
            picker.findViewById(R.id.tab_recent).performClick();
            // The recent tab's list gets its adapter only once its data has arrived.
            TestSupport.await(() -> recent(picker).getAdapter() != null);
            recent(picker).performItemClick(null, 0, 0);
        });
        assertEquals("49301234567", CallTest.text(main, R.id.phone));
    }

    /** Waits until the screen's latest search has filtered in the background; its result is not shown yet. */
    static void searched(Fragment screen) throws Exception {
        // Reads the fragment's private field that holds its latest search task; get() then blocks
        // until the background work is done, without idling the main looper where the result would
        // be shown.
        Field task = screen.getClass().getDeclaredField("curSearchTask");
        task.setAccessible(true);
        ((AsyncTask<?, ?, ?>) task.get(screen)).get();
    }

    /**
     * Opens the contact picker the same way pick does, but returns it still open, so a test can
     * act in it without finishing it.
     */
    private static SelectContactActivity openPicker(VeldatroMainActivity main) {
        main.findViewById(R.id.selectContact).performClick();
        return Robolectric.buildActivity(SelectContactActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void aNewSearchLeavesTheShownRowsUntilItsOwnAreShown() throws Exception {
        ContactsTest.deviceContacts(1L, "Anna Berg", "4930123456", 2L, "Boris", "380441234567", 3L, "Carl", "79001112233");
        VeldatroMainActivity main = CallTest.launch(false);
        TestSupport.await(() -> !MyApplication.getInstance().getContacts().isEmpty());
        HistoryTest.request("4930123456");
        HistoryTest.request("79001112233");
        HistoryTest.request(HistoryTest.PHONE); // no contact's number: a recent call with no name
        SelectContactActivity picker = openPicker(main);
        TestSupport.await(() -> recent(picker).getAdapter() != null);
        ListView contacts = (ListView) picker.findViewById(R.id.contacts);
        EditText search = (EditText) picker.findViewById(R.id.search);
        search.setText("4");
        // Of the three contact numbers, two hold a 4 and one holds 493, so each list drops from 2
        // rows to 1 between the two searches.
        TestSupport.await(() -> contacts.getAdapter().getCount() == 2 && recent(picker).getAdapter().getCount() == 2);
        // The adapters shown for the first search are kept, so they can be checked after the
        // second search has filtered.
        ListAdapter shownContacts = contacts.getAdapter();
        ListAdapter shownRecent = recent(picker).getAdapter();
        search.setText("493");
        searched(picker.getSupportFragmentManager().findFragmentByTag(SelectContactFragment.TAG));
        searched(picker.getSupportFragmentManager().findFragmentByTag(RecentContactFragment.TAG));
        // Both background searches are done, yet the kept adapters still count 2 rows: a new
        // search leaves the shown rows alone until its own result is delivered.
        assertEquals(2, shownContacts.getCount());
        assertEquals(2, shownRecent.getCount());
        TestSupport.await(() -> contacts.getAdapter().getCount() == 1 && recent(picker).getAdapter().getCount() == 1);
    }

    @Test
    public void recentCallsThatAreNoListAreNoCrash() throws Exception {
        VeldatroMainActivity main = CallTest.launch(false);
        String server = MyApplication.SERVER;
        // MyApplication.SERVER is static and outlives this test in the run, so the finally block
        // puts the saved value back even when an assertion fails.
        try {
            MyApplication.SERVER = server + "/api/get-balance#"; // every request gets the balance: no list of calls
            SelectContactActivity picker = openPicker(main);
            // Waits until the recent-calls request has been answered and its callback has run, so
            // a null adapter means the answer was handled, not still pending.
            TestSupport.awaitRequests();
            assertNull(recent(picker).getAdapter());
        } finally {
            MyApplication.SERVER = server;
        }
    }

    private static ListView recent(SelectContactActivity picker) {
        // The recent list uses the same R.id.contacts id as the contacts list, so it is looked up
        // under the recent fragment's own view rather than through the activity.
        return (ListView) picker.getSupportFragmentManager()
                .findFragmentByTag(RecentContactFragment.TAG).getView().findViewById(R.id.contacts);
    }
}
