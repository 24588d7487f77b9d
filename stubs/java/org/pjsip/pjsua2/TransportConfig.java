// Stand-in for pjsua2's TransportConfig (settings of a SIP transport); it only keeps them.
package org.pjsip.pjsua2;

public class TransportConfig {
	private long port;

	public void setPort(long port) {
		this.port = port;
	}
}
