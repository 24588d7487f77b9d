package org.prisarel.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.EarnTest;
import com.veldatro.android.MyApplication;
import com.veldatro.android.TestSupport;
import com.veldatro.android.VeldatroMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    private VeldatroMainActivity main;
    private ActivityController<ModuleActivity> module;

    /** Starts the app as a new user and opens the offerwall from the earn list. */
    private void openOfferwall() {
        main = EarnTest.launch();
        ListView partners = EarnTest.openEarn(main);
        assertTrue(EarnTest.names(partners).contains("Ad-apps"));
        // The position is the row's index among the partner names, so the test taps whichever row
        // reads Ad-apps.
        partners.performItemClick(null, EarnTest.names(partners).indexOf("Ad-apps"), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume; the controller is kept so
        // later steps can pause and resume it.
        module = Robolectric.buildActivity(ModuleActivity.class, intent).setup();
    }

    private RecyclerView list() {
        return module.get().findViewById(R.id.apps);
    }

    /** The row at that position, bound by the list's adapter. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound on each call, so the returned view is not part of the
        // list; a click on it reaches whatever listeners the adapter set while binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list(), i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void openOffer(String name) {
        TestSupport.await(() -> list().getAdapter() != null);
        // The name must be one of the shown rows; its position is taken from the row name texts.
        row(list(), texts(R.id.name).indexOf(name)).performClick();
        // The tap switches the list to the offer's steps; idling lets that happen before the wait
        // below checks for an adapter.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> list().getAdapter() != null);
    }

    /** Taps the arrow of the current step: the store or app it starts; returns: the user comes back. */
    private Intent performCurrentStep(boolean returns) {
        RecyclerView.Adapter steps = list().getAdapter();
        // Each call takes one started intent off the queue, so the empty loop drains them all and
        // the wait below sees only what the arrow starts.
        while (shadowOf(module.get()).getNextStartedActivity() != null) {
            // the earlier ones, such as the main screen's permission request
        }
        row(list(), currentIndex()).findViewById(R.id.arrow).performClick();
        Intent[] started = new Intent[1];
        // The lambda stores the intent it pops, because a second call would return the next one
        // instead.
        TestSupport.await(() -> (started[0] = shadowOf(module.get()).getNextStartedActivity()) != null);
        if (returns) {
            // The list counts as refreshed once it holds a different adapter object than it had
            // before the tap.
            module.pause().resume();
            TestSupport.await(() -> list().getAdapter() != steps);
        }
        return started[0];
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(MyApplication.getInstance().getPackageManager()).installPackage(info);
    }

    @Test
    public void completedOfferPaysThroughRewardListener() {
        install("org.example.skytiles");
        openOfferwall();
        TestSupport.await(() -> list().getAdapter() != null);
        // These names are read with org.example.skytiles already installed on the device.
        assertEquals("[Word Garden, Trail Notes, Pocket Chef, Budget Buddy]", texts(R.id.name).toString());
        assertEquals("30", texts(R.id.price).get(0));

        openOffer("Word Garden");
        assertEquals("[Install the app, Open the app]", texts(R.id.name).toString());
        // The app is not installed yet, so the current step sends the user to its store details
        // page.
        assertEquals("market://details?id=org.example.wordgarden", performCurrentStep(false).getDataString());

        // Installing the package and then resuming the offerwall moves the offer on to its open
        // step.
        install("org.example.wordgarden");
        module.pause().resume();
        TestSupport.await(() -> "Open the app".equals(current()));
        assertEquals("org.example.wordgarden", performCurrentStep(false).getPackage());

        // The balance is raised on the backend to 80 credits. The next resume shows the app list
        // again with the completed toast, and the main screen's balance button catches up.
        backend.VoipBackend.setBalance(MyApplication.getInstance().getCookie(), 80);
        module.pause().resume();
        TestSupport.await(() -> module.get().getSupportFragmentManager().findFragmentByTag("AppListFragment") != null);
        assertEquals(module.get().getString(R.string.the_task_has_been_completed), ShadowToast.getTextOfLatestToast());
        Button balance = main.findViewById(com.veldatro.android.R.id.balance);
        TestSupport.await(() -> balance.getText().toString().equals("80 CREDITS"));
    }

    /** The step the offer is at is current, the ones before it done; days count down by opens. */
    @Test
    public void stepsFollowTheOfferState() {
        openOfferwall();
        openOffer("Pocket Chef");
        // Pocket Chef starts with a store search rather than a details page.
        assertEquals("Find and install the app", texts(R.id.name).get(0));
        assertEquals("market://search?q=pocket chef recipes", performCurrentStep(false).getDataString());
        module.get().showAppList();
        shadowOf(Looper.getMainLooper()).idle();

        openOffer("Trail Notes");
        install("org.example.trailnotes");
        performCurrentStep(true);   // start; the app is installed when the user comes back
        TestSupport.await(() -> "Open the app".equals(current()));
        performCurrentStep(true);   // first open
        assertEquals("Open the app on day 2 of the task", current());
        performCurrentStep(true);   // open on day 2
        assertEquals("Open the app on day 3 of the task", current());
        assertEquals("Open the app once more after 24 hours", texts(R.id.description).get(3));
        // Start, first open and the day-2 open are done, so three rows show the done icon while
        // day 3 is current.
        assertEquals(3, done());
    }

    /** Each request the backend turns down shows an error, or the empty list, and the app goes on. */
    @Test
    public void failedRequestsShowAnError() {
        openOfferwall();
        openOffer("Budget Buddy");
        // The session object is shared through getInstance, so swapping its user session changes
        // the requests the offerwall makes from here on. The real session is put back before each
        // step that has to succeed.
        DeviceSession session = DeviceSession.getInstance(module.get());
        DeviceSession.UserSession user = session.getUserSession();
        DeviceSession.UserSession stranger = new DeviceSession.UserSession(0, "");
        session.setUserSession(stranger);
        showsError(this::tapCurrentStep);   // start
        session.setUserSession(user);
        performCurrentStep(true);
        install("org.example.budgetbuddy");
        session.setUserSession(stranger);
        showsError(this::tapCurrentStep);   // install
        session.setUserSession(user);
        // The install step is only tapped here; the wait below checks that it moved the offer on.
        tapCurrentStep();
        TestSupport.await(() -> "Open the app".equals(current()));
        session.setUserSession(stranger);
        showsError(this::tapCurrentStep);   // open
        showsError(() -> module.pause().resume());   // refresh

        // Back on the app list, the refresh is turned down as well, so the list stays empty and
        // the no-orders view shows.
        module.get().showAppList();
        TestSupport.await(() -> module.get().findViewById(R.id.no_orders).getVisibility() == View.VISIBLE);
        // The real user session is put back on the shared instance.
        session.setUserSession(user);
    }

    private void tapCurrentStep() {
        // Taps the arrow without waiting for a started activity, since a turned-down step starts
        // nothing.
        row(list(), currentIndex()).findViewById(R.id.arrow).performClick();
    }

    private void showsError(Runnable action) {
        // The count taken before the action tells a new toast apart from one shown earlier.
        int toasts = ShadowToast.shownToastCount();
        action.run();
        TestSupport.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(module.get().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    /** The step whose arrow shows. */
    private int currentIndex() {
        int i = 0;
        // Stops at the first row whose arrow is visible; with no such row, the result equals the
        // item count.
        while (i < list().getAdapter().getItemCount() && row(list(), i).findViewById(R.id.arrow).getVisibility() != View.VISIBLE) {
            i++;
        }
        return i;
    }

    private String current() {
        List<String> names = texts(R.id.name);
        // Returns null when no step shows an arrow.
        return currentIndex() < names.size() ? names.get(currentIndex()) : null;
    }

    private int done() {
        int done = 0;
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // A row counts as done when its state icon was created from aa_step_done.
            done += shadowOf(((ImageView) row(list(), i).findViewById(R.id.state)).getDrawable())
                    .getCreatedFromResId() == R.drawable.aa_step_done ? 1 : 0;
        }
        return done;
    }
}
