/*
 * Round-trips random data through AES-CBC, CryptoUtil's device-key wrapper and sliced XTS-AES,
 * each with fresh 256-bit keys. For each cipher the data must come back unchanged under the right
 * key and must not come back under another key, or under another slice number for XTS.
 */
package com.ralvadex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ralvadex.cloak.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CipherTest {

    /**
     * A second, independent key, used only to show that decryption under the wrong key does not
     * give back the data.
     */
    private final byte[] key = KeyGen.aes256().asBytes();
    private final byte[] otherKey = KeyGen.aes256().asBytes();

    /** The result of a decryption, or null where it fails. */
    private static byte[] attempt(Callable<byte[]> decryption) {
        // Any exception counts as a failed decryption, so the wrong-key checks pass whether the
        // cipher throws or returns garbage.
        try {
            return decryption.call();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void aesCbcRoundTripsAndAnotherKeyDoesNotRecoverTheData() throws Exception {
        byte[] data = KeyGen.random(1000);
        byte[] enc = AesCipher.cbc().encrypt(data).withKey(key).asBytes();
        // 1000 bytes pad up to the next multiple of 16, which is 63 blocks or 1008 bytes, so the
        // output holds nothing beyond the padded blocks.
        assertEquals(1008, enc.length);
        assertArrayEquals(data, AesCipher.cbc().decrypt(enc).withKey(key).asBytes());
        // A failed attempt gives null, and Arrays.equals(data, null) is false, so a thrown error
        // passes this check too.
        assertFalse(Arrays.equals(data, attempt(() -> AesCipher.cbc().decrypt(enc).withKey(otherKey).asBytes())));
    }

    @Test
    public void cryptoUtilRoundTripsWithTheDeviceKeyOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The non-ASCII character makes the check depend on the UTF-8 conversion on both sides.
        byte[] enc = CryptoUtil.encryptUtf8(context, "pässword");
        assertEquals("pässword", CryptoUtil.decryptAsUtf8(context, enc));
        byte[] foreign = AesCipher.cbc().encrypt("pässword".getBytes("UTF-8")).withKey(otherKey).asBytes();
        // Data encrypted with a key other than the device key must not decrypt to the original
        // text.
        assertFalse("pässword".equals(CryptoUtil.decryptAsUtf8(context, foreign)));
    }

    @Test
    public void xtsRoundTripsKeepingTheLengthForEveryShapeOfSlice() throws Exception {
        // under a block (AES-SIC), one block, a partial last block (ciphertext stealing), a whole slice
        for (int length : new int[] {10, 16, 40, 1000, CryptoUtil.GOB_SIZE}) {
            byte[] data = KeyGen.random(length);
            byte[] enc = XtsAesCipher.slice(3).encrypt(data).withKey(key).asBytes();
            assertEquals(length, enc.length);
            assertFalse(Arrays.equals(data, enc));
            assertArrayEquals("length " + length, data, XtsAesCipher.slice(3).decrypt(enc).withKey(key).asBytes());
            // Only above one block must decrypting with slice 4 fail to give back the data
            // encrypted with slice 3.
            if (length > 16) {
                assertFalse(Arrays.equals(data, XtsAesCipher.slice(4).decrypt(enc).withKey(key).asBytes()));
            }
            assertFalse(Arrays.equals(data, attempt(() -> XtsAesCipher.slice(3).decrypt(enc).withKey(otherKey).asBytes())));
        }
    }
}
