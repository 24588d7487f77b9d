// Stand-in for pjsua2's Account (a SIP account of the pjsip stack). There is no network here, so
// the account is only created from its config and no callback is ever raised.
package org.pjsip.pjsua2;

public class Account {
	private AccountConfig config;

	public void create(AccountConfig cfg) {
		config = cfg;
	}

	public void onRegState(OnRegStateParam prm) {
	}

	public void onIncomingCall(OnIncomingCallParam prm) {
	}

	public void onInstantMessage(OnInstantMessageParam prm) {
	}
}
