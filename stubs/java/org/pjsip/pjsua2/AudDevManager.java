// Stand-in for pjsua2's AudDevManager (audio devices of the endpoint); it keeps the echo canceller
// settings, there is no audio device here.
package org.pjsip.pjsua2;

public class AudDevManager {
	private long ecTailMsec;
	private long ecOptions;

	public void setEcOptions(long tailMsec, long options) {
		this.ecTailMsec = tailMsec;
		this.ecOptions = options;
	}
}
