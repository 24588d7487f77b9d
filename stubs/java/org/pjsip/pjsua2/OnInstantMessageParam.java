// Stand-in for pjsua2's OnInstantMessageParam (parameter of a pjsip callback; it carries nothing here).
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
}
