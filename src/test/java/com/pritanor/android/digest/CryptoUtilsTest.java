/*
 * Checks that the encryption helpers round-trip: IV-based encryption with a given key, the legacy
 * scheme with a fixed IV, and empty input.
 */
package com.pritanor.android.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    private static final CryptoUtils CRYPTO = CryptoUtils.INSTANCE;
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String PLAIN = "{\"CITY\":\"Pune\",\"TIER\":\"gold\"}";

    @Test
    public void roundTripsAndEmptyInput() {
        byte[] derived = CRYPTO.deriveKey(41027);
        String first = CRYPTO.encryptWithIv(PLAIN, KEY, CRYPTO.generateIv(), derived);
        String second = CRYPTO.encryptWithIv(PLAIN, KEY, CRYPTO.generateIv(), derived);
        // Each call takes a new IV, so the same plain text encrypts differently. decrypt is given
        // no IV, yet it recovers both texts.
        assertNotEquals(first, second);
        assertEquals(PLAIN, CRYPTO.decrypt(first, KEY, derived));
        assertEquals(PLAIN, CRYPTO.decrypt(second, KEY, derived));
        // without a pre-shared key both sides use the derived one
        assertEquals(PLAIN, CRYPTO.decrypt(CRYPTO.encryptWithIv(PLAIN, "", CRYPTO.generateIv(), derived), "", derived));

        String legacy = CRYPTO.encryptLegacy(PLAIN, KEY, "fedcba9876543210");
        assertEquals(PLAIN, CRYPTO.decryptLegacy(legacy, KEY, "fedcba9876543210"));

        // Empty cipher text decrypts to an empty string in both schemes.
        assertEquals("", CRYPTO.decrypt("", KEY, derived));
        assertEquals("", CRYPTO.decryptLegacy("", KEY, "fedcba9876543210"));
    }
}
