// Stand-in for pjsua2's AccountConfig (the configuration an account is created from).
package org.pjsip.pjsua2;

public class AccountConfig {
	private String idUri;
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();

	public void setIdUri(String idUri) {
		this.idUri = idUri;
	}

	public AccountRegConfig getRegConfig() {
		return regConfig;
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}
}
