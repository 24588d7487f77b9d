/*
 * Checks how PjsuaApplication turns codecs on and off, judged by the priorities its endpoint
 * reports. init and setCodec each leave just the named codec active, and an unknown name leaves
 * every codec off when it throws. active reads the endpoint's codec list after each step.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CodecInfoVector;
import org.robolectric.RobolectricTestRunner;

/**
 * The codec rule of PjsuaApplication on the pjsua2 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PjsuaApplicationTest {

    @Test
    public void setCodecLeavesOnlyTheChosenCodecAndRefusesUnknownAfterDisablingAll() throws Exception {
        PjsuaApplication pjsua = new PjsuaApplication();
        pjsua.init(5060, "opus/48000/2");
        assertEquals("[opus/48000/2]", active(pjsua).toString());

        pjsua.setCodec("PCMA/8000/1");
        assertEquals("[PCMA/8000/1]", active(pjsua).toString());

        try {
            pjsua.setCodec("G729/8000/1");
            fail("an unknown codec was accepted");
        } catch (IllegalArgumentException expected) {
            // Checking inside the catch shows that the disabling already happened before the name
            // was rejected, leaving no active codec.
            assertEquals("[]", active(pjsua).toString());
        }
    }

    /**
     * The codecs of the endpoint with a non-zero priority.
     */
    static List<String> active(PjsuaApplication pjsua) throws Exception {
        List<String> active = new ArrayList<>();
        CodecInfoVector codecs = pjsua.getEnpoint().codecEnum();
        for (int i = 0; i < codecs.size(); i++) {
            // Priority 0 counts as off, and the ids keep the endpoint's enumeration order.
            if (codecs.get(i).getPriority() != 0) {
                active.add(codecs.get(i).getCodecId());
            }
        }
        return active;
    }
}
