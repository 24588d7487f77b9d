/*
 * Tests call history against the backend and the local history screens. launch(n) starts a new
 * user and posts n free-call requests numbered PHONE + 0 to PHONE + (n - 1), the last shown first.
 * The tests cover the today section, loading more rows, long-press delete matched on the backend,
 * empty text, playing a recording, calling back, deleting from details and surviving a non-list
 * answer or a failure after leaving. Others check that leaving a playing recording releases its
 * player, that the local database list shows rows or empty text, and that the details activity
 * works from intent extras. screen, layout and text are shared waiting and reading helpers.
 */
package com.veldatro.android;

import static com.veldatro.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.fragments.CallHistoryDetailsFragment;
import com.veldatro.android.fragments.CallHistoryFragment;
import com.veldatro.android.fragments.RootWorkFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

/** Call history and details from the side menu, and the local history screens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * launch appends the call index, so PHONE + 30 is the 31st and newest call.
     */
    static final String PHONE = "+4915112345678";
    /**
     * Side-menu position of call history.
     */
    static final int HISTORY = 5;

    /** The app of a new user, started, with that many calls requested as the call screen posts them. */
    static VeldatroMainActivity launch(int calls) {
        VeldatroMainActivity activity = EarnTest.launch();
        for (int i = 0; i < calls; i++) {
            // Posted in order 0 to n - 1, so PHONE + (n - 1) is expected at the top of the list.
            request(PHONE + i);
        }
        return activity;
    }

    static void request(String phone) {
        // Posts straight to the backend with the user's cookie, as the call screen would, without
        // the UI.
        StartTest.post("/api/requestFreeCall", "cookie", MyApplication.getInstance().getCookie(), "phone", phone);
    }

    /** Taps an item of the side menu and returns the screen it shows, once its view is made. */
    static Fragment openMenu(VeldatroMainActivity activity, int item, String tag) {
        StartTest.menu(activity, item);
        return screen(activity, tag);
    }

    static void layout() {
        // Runs 100 ms of main-looper work so layout is done; before that getChildAt can return no
        // rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int backendCalls() throws Exception {
        // Counts the entries of the JSON array the backend returns for this user.
        return new JSONArray(StartTest.post("/api/call-history", "cookie", MyApplication.getInstance().getCookie(),
                "limit", "100", "offset", "1")).length();
    }

    @Test
    public void historyShowsTodaysCallsPagesOnAndDeletes() throws Exception {
        VeldatroMainActivity activity = launch(31);
        ListView list = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        layout();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Today", text(list.getChildAt(0), R.id.sectionTextView));
        // The newest call, PHONE + 30, heads the Today section.
        assertEquals(PHONE + 30, text(list.getChildAt(0), R.id.phone));
        // The second row is in the same section, so its group header is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.group_ll).getVisibility());

        // Selecting row 29 brings the end of the loaded rows into view, which leads the screen to
        // load more until all 31 are there.
        list.setSelection(29);
        layout();
        await(() -> list.getCount() == 31);

        // Long-pressing the first row and confirming deletes it; both the list and the backend
        // must then hold 30.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getCount() == 30);
        assertEquals(30, backendCalls());
    }

    @Test
    public void noCallsShowTheEmptyText() {
        View history = openMenu(launch(0), HISTORY, "NewCallHistoryFragment").getView();
        await(() -> history.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void detailsPlayCallBackAndDelete() throws Exception {
        VeldatroMainActivity activity = launch(2);
        // Recording is enabled only before the third request, so PHONE + 2, shown first, is the
        // only call with a recording.
        StartTest.post("/api/enable-recording", "cookie", MyApplication.getInstance().getCookie());
        request(PHONE + 2);
        ListView list = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> list.getCount() == 3);
        list.performItemClick(null, 0, 0);
        ImageView play = screen(activity, "CallHistoryDetailsFragment").getView().findViewById(R.id.play);
        await(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        // The pause icon after tapping play shows playback started.
        assertEquals(R.drawable.ic_pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());

        ListView recorded = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> recorded.getCount() == 3);
        // Row 1 is PHONE + 1, which has no recording, so its recording block is hidden.
        recorded.performItemClick(null, 1, 1);
        View details = screen(activity, "CallHistoryDetailsFragment").getView();
        assertEquals(PHONE + 1, text(details, R.id.phone));
        assertEquals(View.GONE, details.findViewById(R.id.call_record_wrap).getVisibility());
        // Tapping the number opens the call screen with that number filled in.
        details.findViewById(R.id.phone_number_wrap).performClick();
        assertEquals(PHONE + 1, text(screen(activity, "CallFragment").getView(), R.id.phone));

        ListView again = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> again.getCount() == 3);
        // Row 2 is the oldest, PHONE + 0; deleting it leaves PHONE + 2 and then PHONE + 1 in the
        // second row.
        again.performItemClick(null, 2, 2);
        screen(activity, "CallHistoryDetailsFragment").getView().findViewById(R.id.delete).performClick();
        ListView after = screen(activity, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> after.getCount() == 2);
        assertEquals(PHONE + 1, text(after.getChildAt(1), R.id.phone));
        assertEquals(2, backendCalls());
    }

    @Test
    public void historyThatIsNoListOrFailsAfterLeavingIsNoCrash() {
        VeldatroMainActivity activity = launch(1);
        RootWorkFragment root = (RootWorkFragment) activity.getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);
        // SERVER is static and shared by every test; the finally block restores it so later tests
        // reach the real backend.
        String server = MyApplication.SERVER;
        try {
            MyApplication.SERVER = server + "/api/get-balance#"; // every request gets the balance: no list of calls
            View history = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView();
            // The progress indicator hidden means the screen finished handling the answer that is
            // no list.
            await(() -> history.findViewById(R.id.progress).getVisibility() == View.GONE);

            MyApplication.SERVER = "https://voip-server.example:1"; // nothing listens there
            // History is shown through the root fragment and committed at once, so its view exists
            // before the test leaves it.
            root.showCallHistoryFragment();
            activity.getSupportFragmentManager().executePendingTransactions();
            View left = activity.getSupportFragmentManager().findFragmentByTag("NewCallHistoryFragment").getView();
            root.showCallFragment(); // left before the request fails
            activity.getSupportFragmentManager().executePendingTransactions();
            // The left screen's view still gets its progress hidden when the request fails.
            await(() -> left.findViewById(R.id.progress).getVisibility() == View.GONE);
        } finally {
            MyApplication.SERVER = server;
        }
    }

    @Test
    public void leavingARecordingWhilePlayingReleasesItsPlayer() throws Exception {
        // Every media source reports 10 s of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        VeldatroMainActivity activity = launch(0);
        StartTest.post("/api/enable-recording", "cookie", MyApplication.getInstance().getCookie());
        request(PHONE);
        ListView list = openMenu(activity, HISTORY, "NewCallHistoryFragment").getView().findViewById(R.id.list);
        await(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        Fragment details = screen(activity, "CallHistoryDetailsFragment");
        // The player is read through reflection from the fragment's private field "player";
        // renaming that field breaks this test.
        Field field = CallHistoryDetailsFragment.class.getDeclaredField("player");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(details));
        player.setInvalidStateBehavior(InvalidStateBehavior.ASSERT); // as a device's, once released
        ImageView play = details.getView().findViewById(R.id.play);
        await(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        // Two seconds of playback run before the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Leaving for the call screen mid-play must end with the player in END, that is, released.
        details.getView().findViewById(R.id.phone_number_wrap).performClick();
        screen(activity, "CallFragment");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void localHistoryShowsStoredRowsOrEmptyText() {
        // A plain activity; show() puts the local history fragment into its root frame.
        VeldatroMainActivity activity = Robolectric.buildActivity(VeldatroMainActivity.class).setup().get();
        View empty = show(activity);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        // Rows are written straight into the local database, and the screen is shown again so it
        // reads them; "222", inserted last, comes first.
        SQLiteDatabase db = new DataBaseHelper(activity).getWritableDatabase();
        for (String phone : new String[] {"111", "222"}) {
            ContentValues row = new ContentValues();
            row.put(DataBaseHelper.PHONE, phone);
            row.put(DataBaseHelper.DURATION, 60);
            row.put(DataBaseHelper.CREATIONTS, System.currentTimeMillis());
            db.insert(DataBaseHelper.TABLE_NAME, null, row);
        }
        db.close();
        ListView list = show(activity).findViewById(R.id.list);
        layout();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("222", text(list.getChildAt(0), R.id.phone));
        assertEquals("111", text(list.getChildAt(1), R.id.phone));

        // A row that showed a saved contact, reused for a number of no contact, shows no name.
        MyApplication.getInstance().getContactsMap().put("111", new ContactItem("Anna Lee", null, List.of("111")));
        // The view made for row 1 ("111", now a contact) is reused for row 0 ("222", no contact),
        // so the old name must be cleared.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("222", text(row, R.id.phone));
        assertEquals("", text(row, R.id.user_name));
    }

    @Test
    public void localDetailsShowTheCallAndPlayItsRecording() {
        // Every media source reports 60 s of duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The details activity is built straight from extras, with no list involved.
        Intent intent = new Intent(MyApplication.getInstance(), CallHistoryDetailsActivity.class)
                .putExtra("id", 7L).putExtra("phone", PHONE).putExtra("nickname", "Anna Lee")
                .putExtra("downloadUrl", "https://voip-server.example/records/7.mp3");
        ActivityController<CallHistoryDetailsActivity> screen = Robolectric.buildActivity(CallHistoryDetailsActivity.class, intent).setup();
        CallHistoryDetailsActivity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        assertEquals("Anna Lee", text(root, R.id.nickname));
        assertEquals(PHONE, text(root, R.id.phone));
        ImageView play = root.findViewById(R.id.play);
        await(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        assertEquals(R.drawable.ic_pause_button, shadowOf(play.getDrawable()).getCreatedFromResId());
        root.findViewById(R.id.phone_number_wrap).performClick();
        // Tapping the number sets a result carrying the phone.
        assertEquals(PHONE, shadowOf(activity).getResultIntent().getStringExtra("phone"));
        assertLeavingReleasesThePlayer(screen);

        // Without a recording the player never gets a data source.
        intent.removeExtra("downloadUrl");
        // The same intent without a URL; leaving must still release the player.
        assertLeavingReleasesThePlayer(Robolectric.buildActivity(CallHistoryDetailsActivity.class, intent).setup());
    }

    /** Leaves the screen with a player that, as a device's does, fails on a call in a wrong state. */
    private static void assertLeavingReleasesThePlayer(ActivityController<CallHistoryDetailsActivity> screen) {
        // With ASSERT, any player call in a wrong state fails the test, as it would on a device.
        shadowOf(screen.get().player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        screen.pause().stop().destroy();
        // Three seconds of looper time let work posted around destroy run; END means the player
        // was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.get().player).getState());
    }

    static Fragment screen(VeldatroMainActivity activity, String tag) {
        // Both the fragment and its view are required, since a fragment still being added has no
        // view yet.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View show(VeldatroMainActivity activity) {
        // commitNow runs the replace at once, so the view exists on return; each call makes a new
        // fragment that reads the database again.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_frame, new CallHistoryFragment(), "CallHistoryFragment").commitNow();
        return activity.getSupportFragmentManager().findFragmentByTag("CallHistoryFragment").getView();
    }
}
