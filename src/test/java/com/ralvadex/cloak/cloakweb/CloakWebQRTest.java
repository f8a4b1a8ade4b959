/*
 * Parses sample codes with CloakWebQR and checks each field it yields. Codes of any other shape
 * must not yield the affected fields.
 */
package com.ralvadex.cloak.cloakweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloakWebQRTest {

    @Test
    public void readsTheFieldsOfACloakAndAnUncloakCode() {
        // The code reads as a type letter, then the session id, '@', the IP, and '#'-separated
        // file name, key type and key; 'C' marks a cloak code and 'U' an uncloak code.
        CloakWebQR qr = new CloakWebQR("Cs1@127.0.0.1#report.pdf#AES#a2V5");
        assertTrue(qr.isCloak());
        assertEquals("s1", qr.getCwSessionId());
        assertEquals("127.0.0.1", qr.getCwIP());
        assertEquals("report.pdf", qr.getFileName());
        assertEquals("AES", qr.getKeyType());
        assertEquals("a2V5", qr.getKey());
        assertTrue(new CloakWebQR("Us2@h#f#AES#k").isUncloak());
    }

    @Test
    public void leavesMalformedCodesWithoutASession() {
        CloakWebQR unknown = new CloakWebQR("Xs1@h#f#AES#k");
        assertFalse(unknown.isCloak() || unknown.isUncloak());
        // With an empty key the type letter is still read, but the session id stays null.
        CloakWebQR shortCode = new CloakWebQR("Cs1@h#f#AES#");
        assertTrue(shortCode.isCloak());
        assertNull(shortCode.getCwSessionId());
        // Without '@', or with a second '@', or with an extra '#' field, the session or IP field
        // is left null.
        assertNull(new CloakWebQR("Cs1#f#AES#k").getCwSessionId());
        assertNull(new CloakWebQR("Cs1@h@x#f#AES#k").getCwIP());
        assertNull(new CloakWebQR("Cs1@h#a#b.pdf#AES#k").getCwIP());
    }
}
