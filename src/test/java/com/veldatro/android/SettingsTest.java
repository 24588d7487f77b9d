package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.GiftCreditsFragment;
import com.veldatro.android.fragments.RegistrationFragment;
import com.veldatro.android.fragments.SelectCodecFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static void tapRow(VeldatroMainActivity activity, int row) {
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        MenuTest.screen(activity);
    }

    static String startedActivity(VeldatroMainActivity activity) {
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
        activity.onBackPressed();
        tapRow(activity, 3);
        assertEquals(SelectCodecFragment.class, MenuTest.screen(activity).getClass());
        activity.onBackPressed();
        tapRow(activity, 4);
        assertEquals(CallFragment.class, MenuTest.screen(activity).getClass());
        assertEquals("12345678", ((TextView) activity.findViewById(R.id.phone)).getText().toString());

        tapRow(activity, 6);
        assertEquals(RegistrationFragment.class, MenuTest.screen(activity).getClass());
        assertFalse(MyApplication.getInstance().isUserAuthorized());
    }

    @Test
    public void recordingSwitchTogglesTheFlagOnTheBackend() throws Exception {
        VeldatroMainActivity activity = EarnTest.launch();
        ListView rows = (ListView) MenuTest.openFromMenu(activity, 7).getView().findViewById(R.id.settings_list);
        CheckBox recording = (CheckBox) rows.getChildAt(5).findViewById(R.id.switcher);
        assertFalse(recording.isChecked());
        recording.performClick();
        TestSupport.await(() -> MyApplication.getInstance().getUserData().isEnableCallRecording());

        final String[] data = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("cookie", MyApplication.getInstance().getCookie());
        MyApplication.getInstance().doSendRequest("/api/get-user-data", r -> data[0] = r, null, params, null);
        TestSupport.await(() -> data[0] != null);
        assertTrue(new JSONObject(data[0]).getBoolean("enableCallRecording"));
    }
}
