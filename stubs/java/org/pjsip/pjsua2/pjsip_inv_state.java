// Stand-in for pjsua2's pjsip_inv_state (states of a SIP call) of the pjsip SIP stack.
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
	PJSIP_INV_STATE_NULL(0),
	PJSIP_INV_STATE_CALLING(1),
	PJSIP_INV_STATE_CONFIRMED(5),
	PJSIP_INV_STATE_DISCONNECTED(6);

	private final int value;

	pjsip_inv_state(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
