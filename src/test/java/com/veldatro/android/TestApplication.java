package com.veldatro.android;

import android.provider.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * MyApplication with the host's part that Robolectric leaves out: the backend stand-ins are up
 * before the app asks for its rates, the device has an ANDROID_ID, and its media player plays the
 * app's sounds. Named in robolectric.properties.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        backend.Backends.start();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        super.onCreate();
    }
}
