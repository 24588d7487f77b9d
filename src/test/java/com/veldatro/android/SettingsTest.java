/*
 * Checks the settings list reached from side-menu position 7: the target of each row, the
 * call-recording switch that writes to the backend, and row views that are reused as the list
 * scrolls. tapRow reopens the list for every tap, because some rows replace it with another screen
 * and others start an activity. startedActivity then names the activity a row started. The last
 * test puts its own adapter over seven plain rows, so scrolling and rebinding can be checked apart
 * from the app's real settings.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.adapters.SettingsListViewAdapter;
import com.veldatro.android.domain.SettingsView;
import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.GiftCreditsFragment;
import com.veldatro.android.fragments.RegistrationFragment;
import com.veldatro.android.fragments.SelectCodecFragment;
import com.veldatro.android.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static void tapRow(VeldatroMainActivity activity, int row) {
        // The list is opened afresh each time, so a row can be tapped after an earlier one has
        // left the settings screen.
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        MenuTest.screen(activity);
    }

    static String startedActivity(VeldatroMainActivity activity) {
        // Each call takes the next started intent off the shadow's queue, so it names the activity
        // the last tapped row started only if nothing else was started in between.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachRowOpensItsScreenAndExitLogsOut() {
        VeldatroMainActivity activity = EarnTest.launch();
        tapRow(activity, 0);
        assertEquals(CallerIdActivity.class.getName(), startedActivity(activity));
        tapRow(activity, 1);
        assertEquals(BalanceHistoryActivity.class.getName(), startedActivity(activity));
        tapRow(activity, 2);
        assertEquals(GiftCreditsFragment.class, MenuTest.screen(activity).getClass());
        // Rows 2 and 3 show a fragment, so back returns to the settings list before the next row
        // is tapped.
        activity.onBackPressed();
        tapRow(activity, 3);
        assertEquals(SelectCodecFragment.class, MenuTest.screen(activity).getClass());
        activity.onBackPressed();
        // Two rows tapped before the screen changes: the later one is shown.
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        assertEquals(SelectCodecFragment.class, MenuTest.screen(activity).getClass());
        activity.onBackPressed();
        tapRow(activity, 4);
        assertEquals(CallFragment.class, MenuTest.screen(activity).getClass());
        assertEquals("12345678", ((TextView) activity.findViewById(R.id.phone)).getText().toString());

        // Row 5 is the recording switch, tested on its own below; row 6 logs the user out and
        // shows registration.
        tapRow(activity, 6);
        assertEquals(RegistrationFragment.class, MenuTest.screen(activity).getClass());
        assertFalse(MyApplication.getInstance().isUserAuthorized());
    }

    @Test
    public void recordingSwitchTogglesTheFlagOnTheBackend() throws Exception {
        VeldatroMainActivity activity = EarnTest.launch();
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        // Only row 5 carries the switch, and a new user's recording flag starts off.
        CheckBox recording = (CheckBox) rows.getChildAt(5).findViewById(R.id.switcher);
        assertFalse(recording.isChecked());
        recording.performClick();
        TestSupport.await(() -> MyApplication.getInstance().getUserData().isEnableCallRecording());

        // The flag is read back from the backend with the user's cookie, so the switch must have
        // reached the server, not only the local user data.
        String data = StartTest.post("/api/get-user-data", "cookie", MyApplication.getInstance().getCookie());
        assertTrue(new JSONObject(data).getBoolean("enableCallRecording"));
    }

    @Test
    public void scrolledRowsKeepTheirLayoutAndRebindingReportsNoToggle() {
        VeldatroMainActivity activity = EarnTest.launch();
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        List<SettingsView> items = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            items.add(new SettingsView("Row " + i, false));
        }
        List<Boolean> toggles = new ArrayList<>();
        // Every row starts unchecked; the fragment subclass records each status change the adapter
        // reports instead of sending it anywhere.
        rows.setAdapter(new SettingsListViewAdapter(activity, R.layout.list_item_settings, items, new SettingsFragment() {
            @Override
            public void callRecordingChangeStatus(boolean isChecked) {
                toggles.add(isChecked);
            }
        }));
        HistoryTest.layout();
        // A small screen shows two rows at a time.
        rows.getLayoutParams().height = 2 * rows.getChildAt(0).getHeight();
        rows.requestLayout();
        // Each top position shows rows top and top+1; for example, 5 shows rows 5 and 6. Jumping
        // back and forth passes row views between the switch row and the plain rows.
        for (int top : new int[] {5, 0, 3, 5, 1, 5}) {
            rows.setSelection(top);
            HistoryTest.layout();
            for (int i = 0; i < rows.getChildCount(); i++) {
                int position = rows.getFirstVisiblePosition() + i;
                assertEquals("Row " + position, ((TextView) rows.getChildAt(i).findViewById(R.id.rowTextView)).getText().toString());
                // Only row 5 may carry the switch: a reused view must show the layout of the row
                // it now holds.
                assertEquals(position == 5, rows.getChildAt(i).findViewById(R.id.switcher) != null);
            }
            // The switch is tapped once, on the first pass where top is 5, at child 5 minus the
            // first visible position, that is child 0.
            if (toggles.isEmpty()) {
                rows.getChildAt(5 - rows.getFirstVisiblePosition()).findViewById(R.id.switcher).performClick();
            }
        }
        // Row 5 is bound twice more after its switch was turned on; a single true shows that
        // rebinding a checked row reports no toggle.
        assertEquals(List.of(true), toggles);
    }
}
