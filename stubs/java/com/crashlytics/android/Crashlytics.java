// Stand-in for the Crashlytics crash reporter: what it would report is written to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final Crashlytics INSTANCE = new Crashlytics();

	public final Core core = new Core();

	public static Crashlytics getInstance() {
		return INSTANCE;
	}

	public static class Core {
		public void log(String msg) {
			Log.d("Crashlytics", msg);
		}

		public void logException(Throwable throwable) {
			Log.e("Crashlytics", "Logged exception", throwable);
		}
	}
}
