// Stand-in for Tapjoy's TJError (why a placement request failed).
package com.tapjoy;

public class TJError {
	public final String message;

	TJError(String message) {
		this.message = message;
	}
}
