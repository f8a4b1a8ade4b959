/*
 * Produces key material. Instances hold one randomly generated symmetric key, made through the
 * aes256 factory. Static helpers build a certificate with a fresh key and passphrase, or return
 * raw random bytes. Key generation goes through a JCA KeyGenerator, using the platform default
 * provider from Android P onward and the "BC" provider below it, and falls back to SecureRandom
 * bytes if that path throws.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.validation.constraints.NotNull;

public class KeyGen
{
    
    /**
     * The minimum key size in bits.
     */
    public static final int MIN_AES_KEY_SIZE = 256;

    public static final int DEFAULT_AES_KEY_SIZE = MIN_AES_KEY_SIZE;

    private String algorithm;
    private byte[] key;

    public static KeyGen aes256()
    {
    	return new KeyGen("AES", MIN_AES_KEY_SIZE);
    }


    public String algorithm()
    {
    	return this.algorithm;
    }


    public byte[] asBytes()
    {
    	return this.key;
    }


    public String asBase64()
    {
        return TextUtil.asBase64(this.key);
    }


    private KeyGen(String algorithm, int keySize)
    {
        // getKey also sets the algorithm field, so the constructor stores only the returned bytes.
        this.key = this.getKey(algorithm, keySize);
    }


    private byte[] getKey(String algorithm, int keySize)
    {
        if (TextUtil.isEmpty(algorithm)) {
            algorithm = "AES";
        }

        // Requested sizes below 256 bits are raised to 256, so the smallest key is 32 bytes.
        if (keySize < MIN_AES_KEY_SIZE) {
            keySize = MIN_AES_KEY_SIZE;
        }

        this.algorithm = algorithm;

        // Use round-up to the multiple of 8.
        int mod = ((keySize + 7) / 8);
        // Rounds up to whole bytes: 256 gives mod 32 and 256 bits, while 260 gives mod 33 and 264
        // bits.
        int bitLength = mod * 8;

        CryptoUtil.init();

        try {
            // Use the BouncyCastle provider below Android P.
            KeyGenerator keyGen;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                keyGen = KeyGenerator.getInstance(this.algorithm);
            } else {
                keyGen = KeyGenerator.getInstance(this.algorithm, "BC");
            }

            keyGen.init(bitLength);
            SecretKey key = keyGen.generateKey();

            return key.getEncoded();
        } catch (Exception e) {
            // On any failure of the provider path, the key becomes mod random bytes from
            // SecureRandom instead, e.g. 32 bytes for 256 bits, so a key is returned either way.
            e.printStackTrace();

            // Generate random bytes using secure PRNG from the SecureRandom class.
            byte[] bytes = new byte[mod];
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);

            return bytes;
        }
    }

    public static Optional<Certificate> generateCert(Context ctx, @NotNull CertType certType, @NotNull String userId) {
        Log.d(LogUtil.getTag(), "In generateCert");
        try {
            String passphrase = RandomGenerator.getInstance().generatePassphrase();


            String certId = UUID.randomUUID().toString();

            Log.d(LogUtil.getTag(), "In generateCert bf generateKey");

            CryptoKey key = RandomGenerator.getInstance().generateKey(ctx, certType, userId, passphrase);

            Log.d(LogUtil.getTag(), "In generateCert af generateKey");

            Certificate cert = new Certificate(certId);

            cert.setCertType(certType);

            // The passphrase used to generate the key is stored on the certificate only for
            // OpenPGP certificates.
            if (certType == CertType.OPENPGP) {
                cert.setPassphrase(passphrase);
            }
            cert.setKey(key);

            Date creationTime = new Date();
            cert.setCreationDate(creationTime);

            Integer expiryMths = SettingsManager.getCloakCertExpiry(ctx);

            Log.d(LogUtil.getTag(), "In generateCert expiryMths " + expiryMths);

            // A positive setting adds that many calendar months to the creation time, e.g. 12
            // gives an expiry one year after creation; zero or a negative value leaves no expiry
            // date.
            if (expiryMths > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(creationTime);
                cal.add(Calendar.MONTH, expiryMths);

                Log.d(LogUtil.getTag(), "In generateCert expiryDate " + cal.getTime());

                cert.setExpiryDate(cal.getTime());
            }

            cert.setUserId(userId);


            Log.d(LogUtil.getTag(), "In generateCert expiryDate bf return " + cert.getExpiryDate());
            return Optional.of(cert);

        } catch (Exception e) {
            // Any exception in the steps above is printed and reported as an empty Optional rather
            // than thrown.
            e.printStackTrace();
        }
        return Optional.empty();
    }


    public static byte[] random(int sizeInBytes)
    {
        byte[] bytes;

        // Non-positive sizes are raised to one byte, so the returned array is never empty.
        if (sizeInBytes <= 0) sizeInBytes = 1;
        bytes = new byte[sizeInBytes];

        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

}
