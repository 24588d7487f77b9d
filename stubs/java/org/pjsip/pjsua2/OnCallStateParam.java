// Stand-in for pjsua2's OnCallStateParam (parameter of a pjsip callback; it carries nothing here).
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
