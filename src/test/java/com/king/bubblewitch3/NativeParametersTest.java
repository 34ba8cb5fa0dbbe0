/*
 * Checks that NativeParameters works as a static key-value store: a later setValue for the same
 * key replaces the earlier value, and a key never set reads back null.
 */
package com.king.bubblewitch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NativeParametersTest {

    @Test
    public void valuesReadBackUnderTheirKeysAndUnsetKeysReadNull() {
        NativeParameters.setValue("store", "google");
        NativeParameters.setValue("region", "eu");
        NativeParameters.setValue("region", "us");

        assertEquals("google", NativeParameters.getValue("store"));
        assertEquals("us", NativeParameters.getValue("region"));
        assertNull(NativeParameters.getValue("never-set"));
    }
}
