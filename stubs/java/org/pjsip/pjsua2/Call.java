// Stand-in for pjsua2's Call (a SIP call of the pjsip stack). No network and no media: the call
// keeps its state and reports each change synchronously through onCallState. remoteAnswer is the
// far end answering; only tests call it.
package org.pjsip.pjsua2;

import android.os.SystemClock;

public class Call {
	private static int lastId = -1;

	private final Account account;
	private int id;
	private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	private String lastReason = "";
	private String remoteContact;
	private long confirmedAt = -1;
	private long disconnectedAt = -1;
	private final StringBuilder dtmf = new StringBuilder();

	public Call(Account acc, int callId) {
		account = acc;
		id = callId;
	}

	public int getId() {
		return id;
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void makeCall(String dstUri, CallOpParam prm) {
		id = ++lastId;
		remoteContact = "<" + dstUri + ">";
		changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
	}

	public void remoteAnswer() {
		confirmedAt = SystemClock.elapsedRealtime();
		changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.reason);
	}

	public void hangup(CallOpParam prm) {
		disconnectedAt = SystemClock.elapsedRealtime();
		changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
				prm.statusCode != null ? prm.statusCode.reason : "Normal call clearing");
	}

	public void dialDtmf(String digits) {
		if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			throw new IllegalStateException("Call has no active media");
		}
		dtmf.append(digits);
	}

	/** The DTMF digits sent on this call so far. */
	public String getDialedDtmf() {
		return dtmf.toString();
	}

	public CallInfo getInfo() {
		int connectSec = 0;
		if (confirmedAt >= 0) {
			long end = disconnectedAt >= 0 ? disconnectedAt : SystemClock.elapsedRealtime();
			connectSec = (int) ((end - confirmedAt) / 1000);
		}
		return new CallInfo(state, lastReason, remoteContact, connectSec);
	}

	/**
	 * Empty here; in pjsua2, delete frees the native call, which must not be used after.
	 */
	public void delete() {
	}

	private void changeState(pjsip_inv_state newState, String reason) {
		state = newState;
		lastReason = reason;
		onCallState(new OnCallStateParam());
	}
}
