// Stand-in for Tapjoy's TJPlacement (an ad placement). Plain: a request succeeds with no content
// available, so there is never anything to show.
package com.tapjoy;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public void requestContent() {
		// Answers before requestContent returns; Tapjoy answers after a network call.
		listener.onRequestSuccess(this);
	}

	public boolean isContentAvailable() {
		return false;
	}

	public boolean isContentReady() {
		return false;
	}

	public void showContent() {
		TapjoyLog.i("TJPlacement", "no content to show for placement " + name);
	}
}
