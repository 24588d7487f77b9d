// Stand-in for Tapjoy's TapjoyLog: writes to logcat.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
