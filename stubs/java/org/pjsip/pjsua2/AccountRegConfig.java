// Stand-in for pjsua2's AccountRegConfig (registration settings of an account).
package org.pjsip.pjsua2;

public class AccountRegConfig {
	private String registrarUri;

	public void setRegistrarUri(String registrarUri) {
		this.registrarUri = registrarUri;
	}
}
