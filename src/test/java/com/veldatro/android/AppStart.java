package com.veldatro.android;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would (TestApplication adds the host's part: the backend stand-ins,
 * the device id) and prints the texts of the screen it shows; it checks nothing. Run it with:
 * mvn -B -q test -Dtest=AppStart (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent makes the start look like a tap on the home screen icon.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final VeldatroMainActivity activity = Robolectric.buildActivity(VeldatroMainActivity.class, launch).setup().get();
        // The first screen is added later, so this waits until the root frame holds a fragment.
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root_frame) != null);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view and all of its children are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        // A TextInputLayout prints its hint, the label shown above its field.
        if (view instanceof TextInputLayout) {
            text = ((TextInputLayout) view).getHint();
        } else if (view instanceof TextView) {
            text = ((TextView) view).getText();
            // An empty field prints its hint instead, as the user would see it.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
        }
        if (text != null && text.length() > 0) {
            System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
