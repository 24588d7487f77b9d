// Stand-in for Tapjoy's TJConnectListener (result of connecting the ad SDK).
package com.tapjoy;

public interface TJConnectListener {
	void onConnectSuccess();

	void onConnectFailure();
}
