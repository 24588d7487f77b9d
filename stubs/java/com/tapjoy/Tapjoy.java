// Stand-in for the Tapjoy ad SDK entry point. Plain: no network and no ads; connecting always
// succeeds.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
	private static boolean connected;

	public static boolean isConnected() {
		return connected;
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
		connected = true;
		TapjoyLog.i("Tapjoy", "connected");
		// Answers at once for any key; Tapjoy answers later.
		listener.onConnectSuccess();
	}

	public static void onActivityStart(Activity activity) {
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(name, listener);
	}

	public static void setVideoListener(TJVideoListener listener) {
		// No video ads here, so the listener is never called.
	}
}
