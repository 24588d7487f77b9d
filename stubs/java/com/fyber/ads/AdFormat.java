// Stand-in for Fyber's AdFormat (kinds of ads of the Fyber ad SDK).
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL
}
