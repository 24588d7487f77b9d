/*
 * Subclasses the pjsua2 Account with empty overrides, so registration, incoming-call and
 * instant-message callbacks do nothing here.
 */
package com.veldatro.android;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class PjSuaAccount extends Account {

	PjSuaAccount() {
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
	}
}
