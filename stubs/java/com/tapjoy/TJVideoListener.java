// Stand-in for Tapjoy's TJVideoListener (events of video ads).
package com.tapjoy;

public interface TJVideoListener {
	void onVideoStart();

	void onVideoError(int status);

	void onVideoComplete();
}
