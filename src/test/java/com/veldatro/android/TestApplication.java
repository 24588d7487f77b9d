package com.veldatro.android;

import android.provider.Settings;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * MyApplication with the host's part that Robolectric leaves out: the backend stand-ins are up
 * before the app asks for its rates, the device has an ANDROID_ID, its media player plays the
 * app's sounds, and each test's app is a new process, where PjsuaApplication's once-per-process
 * flag starts false (Robolectric keeps the statics of its sandbox). Named in
 * robolectric.properties.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            // Reset before super.onCreate, or PjsuaApplication would skip its start in every test
            // after the first; the field name must stay "started".
            Field started = PjsuaApplication.class.getDeclaredField("started");
            started.setAccessible(true);
            started.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Everything here must happen before super.onCreate, which already uses the backend, the
        // ANDROID_ID and the player.
        backend.Backends.start();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Every sound lasts 200 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        super.onCreate();
    }
}
