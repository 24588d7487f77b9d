// Stand-in for pjsua2's CallOpParam (parameters of a call operation: settings, status code).
package org.pjsip.pjsua2;

public class CallOpParam {
	private final CallSetting opt = new CallSetting();
	pjsip_status_code statusCode;

	public CallSetting getOpt() {
		return opt;
	}

	public void setStatusCode(pjsip_status_code statusCode) {
		this.statusCode = statusCode;
	}
}
