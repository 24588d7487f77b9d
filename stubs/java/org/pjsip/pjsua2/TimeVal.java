// Stand-in for pjsua2's TimeVal (a time span of the pjsip stack).
package org.pjsip.pjsua2;

public class TimeVal {
	private final int sec;

	TimeVal(int sec) {
		this.sec = sec;
	}

	public int getSec() {
		return sec;
	}
}
