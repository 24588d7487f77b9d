// Stand-in for pjsua2's pjsip_status_code (SIP status codes with their reason phrases).
package org.pjsip.pjsua2;

public enum pjsip_status_code {
	PJSIP_SC_OK("OK"),
	PJSIP_SC_BUSY_HERE("Busy Here"),
	PJSIP_SC_DECLINE("Decline");

	final String reason;

	pjsip_status_code(String reason) {
		this.reason = reason;
	}
}
