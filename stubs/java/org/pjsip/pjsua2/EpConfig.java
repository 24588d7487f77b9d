// Stand-in for pjsua2's EpConfig (configuration of the pjsip endpoint).
package org.pjsip.pjsua2;

public class EpConfig {
	private final UaConfig uaConfig = new UaConfig();

	public UaConfig getUaConfig() {
		return uaConfig;
	}
}
