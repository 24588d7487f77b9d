/*
 * Drives the main activity's side menu under Robolectric and checks which fragment each menu
 * position puts into the root frame. The screen helper idles the main looper before every lookup
 * so that pending fragment transactions have run. openFromMenu builds on it: it taps the current
 * screen's menu button, taps a group, confirms the panel closed, then waits for any progress view
 * to stop showing. Each test starts its own activity through EarnTest.launch().
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.veldatro.android.fragments.CallFragment;
import com.veldatro.android.fragments.ContactsFragment;
import com.veldatro.android.fragments.NewCallHistoryFragment;
import com.veldatro.android.fragments.PartnersListFragment;
import com.veldatro.android.fragments.PaymentSystemFragment;
import com.veldatro.android.fragments.RatesFragment;
import com.veldatro.android.fragments.SettingsFragment;
import com.veldatro.android.fragments.SupportFragment;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestListFragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.ui.actionscontentview.ActionsContentView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * If the main looper is not idled, a transaction queued by the last click may not have run
     * yet, and the previous fragment would come back.
     */
    static Fragment screen(VeldatroMainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    /** Opens the side menu with the screen's menu button and taps the item at that position. */
    static Fragment openFromMenu(VeldatroMainActivity activity, int item) {
        ActionsContentView panel = (ActionsContentView) activity.findViewById(R.id.actionsContentView);
        // The menu button lives in the current screen's view, not in the activity, so it is found
        // through the fragment in root_frame.
        screen(activity).getView().findViewById(R.id.menu).performClick();
        assertTrue(panel.isActionsShown());
        ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.left_menu);
        // No row view is passed, and the item number serves as both position and id.
        menu.performItemClick(null, item, item);
        assertFalse(panel.isActionsShown());
        // Like a user, wait until the screen has loaded before going on.
        View progress = screen(activity).getView().findViewById(R.id.progress);
        // progress was read from the new screen after the tap; a screen without R.id.progress
        // gives null, and the wait ends at once.
        TestSupport.await(() -> progress == null || progress.getVisibility() != View.VISIBLE);
        return screen(activity);
    }

    @Test
    public void menuOpensEachScreenAndCloses() {
        VeldatroMainActivity activity = EarnTest.launch();
        Class<?>[] screens = {CallFragment.class, RatesFragment.class, PaymentSystemFragment.class,
                PartnersListFragment.class, ContactsFragment.class, NewCallHistoryFragment.class,
                SupportFragment.class, SettingsFragment.class};
        ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.left_menu);
        // Ties the array to the menu, so a group added or removed without updating screens fails
        // here rather than mismatching classes.
        assertEquals(screens.length, menu.getExpandableListAdapter().getGroupCount());
        // Going from the last position down to 0, each tap switches to a different class from the
        // one on screen, and the loop ends on CallFragment.
        for (int i = screens.length - 1; i >= 0; i--) {
            assertEquals(screens[i], openFromMenu(activity, i).getClass());
        }
        // The menu button toggles: a second tap closes the panel without a choice.
        ActionsContentView panel = (ActionsContentView) activity.findViewById(R.id.actionsContentView);
        screen(activity).getView().findViewById(R.id.menu).performClick();
        screen(activity).getView().findViewById(R.id.menu).performClick();
        assertFalse(panel.isActionsShown());
    }

    @Test
    public void supportShowsRequestsAndOpensContactWithSubject() {
        VeldatroMainActivity activity = EarnTest.launch();
        // Position 6 is SupportFragment in the order the first test checks.
        SupportFragment support = (SupportFragment) openFromMenu(activity, 6);
        // The request list is a child fragment of the support screen, so it is looked up in the
        // child fragment manager.
        Fragment requests = support.getChildFragmentManager().findFragmentById(R.id.testa);
        assertTrue(requests instanceof RequestListFragment);
        assertTrue(requests.getView().isShown());

        support.getView().findViewById(R.id.add).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactZendeskActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records a started intent instead of launching it, so the contact activity is
        // built from that intent by hand to inspect its subject field.
        Activity contact = Robolectric.buildActivity(ContactZendeskActivity.class, intent).setup().get();
        // The subject is taken as the first child of the content view, and it joins a version, an
        // id and a request number, as the asserted text shows.
        TextView subject = (TextView) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("v: 3.7.5 id: 0123456789abcdef request: 1", subject.getText().toString());

        support.getView().findViewById(R.id.balance).performClick();
        // The balance control leads to PartnersListFragment, the screen at menu position 3.
        assertEquals(PartnersListFragment.class, screen(activity).getClass());
    }
}
