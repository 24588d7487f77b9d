// Stand-in for pjsua2's AuthCredInfoVector (the SIP logins of an account).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
