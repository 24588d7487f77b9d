// Stand-in for pjsua2's CallInfo (a snapshot of a call's state, taken by Call.getInfo).
package org.pjsip.pjsua2;

public class CallInfo {
	private final pjsip_inv_state state;
	private final String lastReason;
	private final String remoteContact;
	private final TimeVal connectDuration;

	CallInfo(pjsip_inv_state state, String lastReason, String remoteContact, int connectSec) {
		this.state = state;
		this.lastReason = lastReason;
		this.remoteContact = remoteContact;
		this.connectDuration = new TimeVal(connectSec);
	}

	public pjsip_inv_state getState() {
		return state;
	}

	/**
	 * Strips the prefix, giving "DISCONNECTED" for that state, where pjsip names it "DISCONNCTD".
	 */
	public String getStateText() {
		return state.name().substring("PJSIP_INV_STATE_".length());
	}

	public String getLastReason() {
		return lastReason;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public TimeVal getConnectDuration() {
		return connectDuration;
	}
}
