package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.veldatro.android.fragments.RecentContactFragment;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: picking a country, a contact or a recent number for the dialpad. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /** Taps the view, runs the picker it starts and hands the picker's result back to the call screen. */
    private static <T extends Activity> void pick(VeldatroMainActivity main, int button, Class<T> type, Consumer<T> choose) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type, shadowOf(started).getIntentClass());
        T picker = Robolectric.buildActivity(type, started).setup().get();
        choose.accept(picker);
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
            assertEquals(MyApplication.getInstance().getRates().size(), countries.getAdapter().getCount());
            picker.findViewById(R.id.searchBtn).performClick();
            ((EditText) picker.findViewById(R.id.search)).setText("GER");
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
        TestSupport.await(() -> !MyApplication.getInstance().getContacts().isEmpty());
        pick(main, R.id.selectContact, SelectContactActivity.class,
                picker -> ((ListView) picker.findViewById(R.id.contacts)).performItemClick(null, 0, 0));
        assertEquals("4930123456", CallTest.text(main, R.id.phone));

        CallTest.dial(main, "7");
        main.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> CallTest.text(main, R.id.timer).equals("Calling…"));
        main.findViewById(R.id.call_btn).performClick();
        TestSupport.await(() -> CallTest.text(main, R.id.call_btn).equals("Call"));
        main.findViewById(R.id.delete).performLongClick();
        pick(main, R.id.selectContact, SelectContactActivity.class, picker -> {
            picker.findViewById(R.id.tab_recent).performClick();
            TestSupport.await(() -> recent(picker).getAdapter() != null);
            recent(picker).performItemClick(null, 0, 0);
        });
        assertEquals("49301234567", CallTest.text(main, R.id.phone));
    }

    private static ListView recent(SelectContactActivity picker) {
        return (ListView) picker.getSupportFragmentManager()
                .findFragmentByTag(RecentContactFragment.TAG).getView().findViewById(R.id.contacts);
    }
}
