package com.veldatro.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Map;

public class Utils {
	private static final String TAG = "Utils";

	public static void showPopupMessage(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The first IPv4 address of a network interface other than loopback; the loopback address
	 * when the device has no other, since the value is always sent as a request parameter.
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses come in the order the system lists them, so "first" is not
			// tied to Wi-Fi or mobile data.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					// IPv6 addresses are skipped, so only an IPv4 text form is ever returned.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "Fail to read network interfaces", e);
		}
		// Also reached after a SocketException, so the caller always gets a value.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * The Wi-Fi MAC address, or null when the device reports none.
	 */
	public static String getMacAddress(Activity activity) {
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * The installed version name, e.g. "3.7.5".
	 */
	public static String getSoftVersion(MyApplication application) {
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package name is looked up, so this is not expected; it is rethrown unchecked
			// instead of returning null.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first key mapped to the given value, or null when no key is.
	 */
	public static Object getKeyFromValue(Map map, Object value) {
		for (Object key : map.keySet()) {
			// Compared with equals. When several keys share the value, the one returned depends on
			// the map's iteration order.
			if (map.get(key).equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * The bitmap cut to the largest centred circle it holds.
	 */
	public static Bitmap getCircularBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The order matters: the circle is drawn first, then SRC_IN keeps the bitmap's pixels only
		// where the circle already is.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop. For example, a 200x100 bitmap gives size 100, left 50 and top
		// 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
