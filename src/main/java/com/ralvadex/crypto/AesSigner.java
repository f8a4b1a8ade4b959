/*
 * Computes HMAC-SHA256 with the symmetric key of a CryptoKey and writes the lowercase hex digest,
 * as the bytes of that string, to the output stream. withKey accepts only SYMMETRIC keys.
 * signBytes rechecks the key and the input before createHMAC computes the MAC and hex-encodes it.
 * Signing and verification both emit the same digest.
 */
package com.ralvadex.crypto;

import android.os.Build;
import android.util.Log;

import com.ralvadex.util.LogUtil;

import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AesSigner extends Signer {

    public static AesSigner get() {
        return new AesSigner();
    }

    /**
     * Both this check and goodForSigning require a loaded key of type SYMMETRIC.
     */
    public boolean goodForVerification() {
        return cryptoKey != null && cryptoKey.getKeyType() == CryptoKeyType.SYMMETRIC;
    }

    public boolean goodForSigning() {
        return cryptoKey != null && cryptoKey.getKeyType() == CryptoKeyType.SYMMETRIC;
    }

    @Override
    public AesSigner withKey(CryptoKey key) {
        // A null key throws NullPointerException here; a non-symmetric one throws SignerException
        // and leaves the current key in place.
        if(key.getKeyType() != CryptoKeyType.SYMMETRIC) {
            throw new SignerException("Incorrect cryptoKey type.");
        }

        cryptoKey = key;
        return this;
    }

    /**
     * Uses HMAC: for both signing and verification, the HMAC of the raw data is written as the output.
     *
     * @throws SignerException
     */
    @Override
    protected void getResult() throws SignerException {
        try {
            byte[] dataIn = data.toByteArray();

            byte[] sig_raw;
            if(forSigning) {
                sig_raw = signBytes(dataIn).getBytes();
            } else {
                sig_raw = signBytes(dataIn).getBytes();
            }
            // The bytes written are the 64 hex characters of the 32-byte digest, not the raw
            // digest.
            outputStream.write(sig_raw);
        } catch (Exception e){
            Log.w(LogUtil.getTag(),"Failed to process.", e);
            throw new SignerException(e);
        }
    }

    public String createHMAC(String algorithm, byte[] key, byte[] data) throws NoSuchAlgorithmException,
            InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(key, algorithm);

        Mac mac;
        // From API 28 the platform provider is used; older versions get a new Bouncy Castle
        // provider instance on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mac = Mac.getInstance(algorithm);
        } else {
            mac = Mac.getInstance(algorithm, new BouncyCastleProvider());
        }
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data);

        StringWriter sw = new StringWriter();
        for(byte b : rawHmac){
            // Each byte becomes two lowercase hex digits, and a negative byte such as -1 prints as
            // "ff".
            sw.append(String.format("%02x", b));
        }

        return sw.toString();
    }

    public String signBytes(byte[] sIn) throws SignerException {
        // Null or empty input throws IllegalArgumentException rather than SignerException, and so
        // does a missing or wrong-type key.
        if (sIn == null || sIn.length == 0) {
            throw new IllegalArgumentException("No input to sign.");
        }

        if (!goodForSigning()) {
            throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
        }

        try {
            // Any exception from createHMAC is wrapped in a SignerException.
            return createHMAC("HmacSHA256", cryptoKey.symmetricKey.getEncoded(), sIn);
        } catch (Exception ex) {
            throw new SignerException("Unable to sign.", ex);
        }

    }



}
