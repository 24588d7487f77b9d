/*
 * Declares four callbacks for registration results, incoming calls, call state changes and buddy
 * state.
 */
package com.veldatro.android;

import org.pjsip.pjsua2.pjsip_status_code;

public interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(PjsuaCall call);
    void notifyCallStateFromPjsua(PjsuaCall call);
    void notifyBuddyState(MyBuddy buddy);
}
