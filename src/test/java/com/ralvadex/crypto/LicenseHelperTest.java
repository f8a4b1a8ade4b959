/*
 * Locks a random AES file key for one user's certificate through LicenseHelper and unlocks it as
 * that user, checking that every other pairing fails. Certificates come from KeyGen, and the
 * public halves go through a JSON round trip before use. Both locking and unlocking are driven by
 * the builder chain, and unlock also parses a JSON copy of the license. Recipient, creator,
 * resource name, expiry, start date and signature are each changed in turn to show that the lock
 * is refused or the unlock fails.
 */
package com.ralvadex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.ralvadex.cloak.TestApplication;
import com.ralvadex.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/**
 * A file key locked for a recipient's certificate and unlocked by the recipient, with certificates
 * made by KeyGen as RegisterCloakCertProcessor makes them and passed on as JSON as the service does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LicenseHelperTest {

    /**
     * The Robolectric application, which KeyGen uses to make certificates and the published copies
     * use as their key context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Certificate cert(CertType type, String user) {
        // Calls get() on the value KeyGen returns, so the test stops here if no certificate can be
        // made.
        return KeyGen.generateCert(context, type, user).get();
    }

    /** The public half, as another user receives it from the service. */
    private Certificate published(Certificate cert) {
        // The public certificate is written to JSON and parsed back, and the context is set on the
        // parsed copy afterwards.
        Certificate pub = JsonUtil.fromJson(Certificate.class, JsonUtil.toJson(cert.getPublicCert()));
        pub.setKeyContext(context);
        return pub;
    }

    /** Locks as ClkManager.buildLicenses does. */
    private static License lock(Certificate creator, Certificate recipient, byte[] data) throws Exception {
        // The recipient's certificate and ids select who can unlock the license. The creator's
        // certificate, passphrase, ids and usernames are also bound into it, along with the
        // resource id "file-1" and the name "a.txt".
        return new LicenseHelper().withCertificate(recipient).withCreatorCert(creator).withCreator(creator.getId())
                .withCreatorUsername(creator.getUserId()).withRecipient(recipient.getId())
                .withRecipientUsername(recipient.getUserId()).withResourceId("file-1").withResourceName("a.txt")
                .withPassphrase(creator.getPassphrase()).withData(data).lock();
    }

    /** Unlocks as ClkManager.getDocKey does, from the license as the .clk file stores it. */
    private static byte[] unlock(Certificate own, Certificate creator, License lic) throws Exception {
        // The license is written to JSON and parsed back first, so unlock works on a parsed copy
        // and not the object lock returned.
        return new LicenseHelper().withCertificate(own).withLicense(JsonUtil.fromJson(License.class, JsonUtil.toJson(lic)))
                .withCreatorCert(creator).withPassphrase(own.getPassphrase()).unlock();
    }

    /**
     * Any exception counts as a failed unlock and gives null, so the checks below also pass when
     * unlock throws.
     */
    private static byte[] attempt(Certificate own, Certificate creator, License lic) {
        try {
            return unlock(own, creator, lic);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void onlyTheRecipientUnlocksAnUntouchedLicense() throws Exception {
        // Each test step runs once for RSA and once for OPENPGP certificates.
        for (CertType type : new CertType[] {CertType.RSA, CertType.OPENPGP}) {
            Certificate ann = cert(type, "ann@example.com");
            Certificate bob = cert(type, "bob@example.com");
            Certificate eve = cert(type, "eve@example.com");
            byte[] fileKey = KeyGen.aes256().asBytes();

            License lic = lock(ann, published(bob), fileKey);
            assertEquals("bob@example.com", lic.getRecipientUsername());
            // Bob, holding his own private certificate and Ann's published one, gets the file key
            // back exactly.
            assertArrayEquals(type.name(), fileKey, unlock(bob, published(ann), lic));
            // Eve's own certificate cannot open a license made for Bob.
            assertFalse(type.name(), Arrays.equals(fileKey, attempt(eve, published(ann), lic)));
            // Naming Eve as creator makes Bob's unlock fail, even though the license was made for
            // him.
            assertFalse(type.name(), Arrays.equals(fileKey, attempt(bob, published(eve), lic)));
            // Changing only the resource name after locking must also make Bob's unlock fail.
            lic.setResourceName("b.txt");
            assertFalse(type.name(), Arrays.equals(fileKey, attempt(bob, published(ann), lic)));
        }
    }

    @Test
    public void expiredCertificatesLicensesOutsideTheirWindowAndUnsignedLicensesAreRefused() throws Exception {
        Certificate ann = cert(CertType.RSA, "ann@example.com");
        Certificate bob = cert(CertType.RSA, "bob@example.com");
        byte[] fileKey = KeyGen.aes256().asBytes();

        Certificate expired = published(bob);
        // An expiry one minute in the past makes the recipient's certificate unusable, so lock
        // itself throws IllegalArgumentException.
        expired.setExpiryDate(new Date(System.currentTimeMillis() - 60000));
        assertThrows(IllegalArgumentException.class, () -> lock(ann, expired, fileKey));

        License lic = lock(ann, published(bob), fileKey);
        // A license expiry in the past fails at unlock with "License expired."; a start date one
        // minute ahead fails with "Invalid license.".
        lic.setExpiry(new Date(System.currentTimeMillis() - 60000));
        assertEquals("License expired.", assertThrows(RuntimeException.class, () -> unlock(bob, published(ann), lic)).getMessage());
        License early = lock(ann, published(bob), fileKey);
        early.setValidFrom(new Date(System.currentTimeMillis() + 60000));
        assertEquals("Invalid license.", assertThrows(RuntimeException.class, () -> unlock(bob, published(ann), early)).getMessage());

        License unsigned = lock(ann, published(bob), fileKey);
        // Removing the signature must make unlock throw, even with the right certificates.
        unsigned.setSignature(null);
        assertThrows(RuntimeException.class, () -> unlock(bob, published(ann), unsigned));
    }
}
