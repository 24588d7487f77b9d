// Stand-in for pjsua2's UaConfig (user agent settings of the pjsip endpoint); it only keeps them.
package org.pjsip.pjsua2;

public class UaConfig {
	private String userAgent;
	private StringVector stunServer = new StringVector();
	private boolean stunIgnoreFailure;
	private long threadCnt = 1;
	private boolean mainThreadOnly;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setStunServer(StringVector stunServer) {
		this.stunServer = stunServer;
	}

	public void setStunIgnoreFailure(boolean stunIgnoreFailure) {
		this.stunIgnoreFailure = stunIgnoreFailure;
	}

	public void setThreadCnt(long threadCnt) {
		this.threadCnt = threadCnt;
	}

	public void setMainThreadOnly(boolean mainThreadOnly) {
		this.mainThreadOnly = mainThreadOnly;
	}
}
