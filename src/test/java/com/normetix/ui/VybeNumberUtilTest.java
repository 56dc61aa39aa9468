/*
 * Checks VybeNumberUtil.normalizePhoneNo, whose second argument is the caller's own number in
 * international form.
 */
package com.normetix.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VybeNumberUtilTest {

    @Test
    public void normalisesDialPrefixesAndFallsBackToTheLocalRegion() throws Exception {
        // Both three and two leading zeros are read as an international dial prefix and turned
        // into +.
        assertEquals("+447911123456", VybeNumberUtil.normalizePhoneNo("000447911123456", "+16502530000"));
        assertEquals("+447911123456", VybeNumberUtil.normalizePhoneNo("00447911123456", "+16502530000"));
        // A national number with a leading 0 takes the country of the own number, here +44.
        assertEquals("+447911123456", VybeNumberUtil.normalizePhoneNo("07911123456", "+447911123400"));
        // The short input "4479" yields an empty string.
        assertEquals("", VybeNumberUtil.normalizePhoneNo("4479", "+16502530000"));
        // Ten digits without a prefix are read in the region of the own number, +1.
        assertEquals("+16502530001", VybeNumberUtil.normalizePhoneNo("6502530001", "+16502530000"));
    }
}
