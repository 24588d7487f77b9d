// Stand-in for pjsua2's AccountSipConfig (SIP settings of an account).
package org.pjsip.pjsua2;

public class AccountSipConfig {
	private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}
}
