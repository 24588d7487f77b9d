package com.veldatro.android;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * A SIP call whose state changes go to the observer of PjsuaApplication.
 */
public class PjsuaCall extends Call {

	public PjsuaCall(Account acc, int callId) {
		super(acc, callId);
	}

	@Override
	public void onCallState(OnCallStateParam prm) {
		// Only this call is handed to the observer; prm is dropped, so the observer must read the
		// state from the call.
		MyApplication.getInstance().getPjsuaApplication().getObserver().notifyCallStateFromPjsua(this);
	}
}
