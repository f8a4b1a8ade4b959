/*
 * Signs and verifies byte arrays with RSA over SHA-512, using Bouncy Castle's RSADigestSigner
 * built from the ASN.1 key fields held by a CryptoKey. The base Signer buffers the message and any
 * signature. getResult reads those buffers, calls signBytes or verifyBytes depending on
 * forSigning, and writes the result to outputStream. withKey accepts only RSA public or private
 * keys. Signing needs the private one, while verification works with either because it reads only
 * the public part. Failures on both paths reach the caller as SignerException.
 */
package com.ralvadex.crypto;

import android.util.Log;

import com.ralvadex.util.LogUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * Signer for RSA keys: signs and verifies
 * using SHA-512 with RSA.
 *
 */
public class RSASigner extends Signer
{
    public static final String DIGEST_ALGORITHM = "SHA-512";

    public static String algorithm = "SHA512withRSA";
    /**
     * Returns a fresh RSASigner rather than this one, so no key, buffered data or result carries
     * over.
     */
    public RSASigner get()
    {
        return new RSASigner();
    }

    /**
     * Either RSA key type passes because verifyBytes reads the public half through
     * getRSAKey(false). Returns false when no key is set.
     */
    public boolean goodForVerification()
    {
        return ((cryptoKey != null) &&
            ((cryptoKey.getKeyType() == CryptoKeyType.RSA_PUBLIC) ||
                (cryptoKey.getKeyType() == CryptoKeyType.RSA_PRIVATE)));
    }
    /**
     * Only the private key passes. signBytes checks this and throws IllegalArgumentException when
     * it fails.
     */
    public boolean goodForSigning()
    {
        Log.d(LogUtil.getTag(), "In RSASigner goodForSigning cryptoKey " + cryptoKey);
        Log.d(LogUtil.getTag(), "In RSASigner goodForSigning CryptoKeyType" + (cryptoKey != null ? cryptoKey.getKeyType() : null));
        return ((cryptoKey != null) && cryptoKey.getKeyType() == CryptoKeyType.RSA_PRIVATE);
    }
    /**
     * Rejects any key that is not RSA by throwing SignerException. A key accepted here always
     * satisfies goodForVerification, but a public key will still fail goodForSigning later.
     */
    @Override
    public RSASigner withKey(CryptoKey cryptoKey) {
        if ((cryptoKey.getKeyType() != CryptoKeyType.RSA_PUBLIC) &&
            (cryptoKey.getKeyType() != CryptoKeyType.RSA_PRIVATE))
            throw new SignerException("Incorrect cryptoKey type.");

        this.cryptoKey = cryptoKey;
        return this;
    }

    /**
     * Reads the whole data buffer at once, so every sign or verify call made before asBytes is
     * joined into one message. Signing writes the signature; a successful verification writes the
     * input bytes back. Any exception, including the IllegalArgumentException from the key and
     * input checks, is logged and rethrown as SignerException.
     */
    @Override
    protected void getResult() throws SignerException {
        try {
            byte[] retval = null;
            byte[] in = data.toByteArray();
            if (forSigning)
                retval = signBytes(in);
            else
                retval = verifyBytes(in, signature.toByteArray());
            outputStream.write(retval);
        }
        catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to process.", ex);
            throw new SignerException(ex);
        }
    }
    /**
     * Computes a standalone SHA-512 hash. signBytes and verifyBytes do not call it, since
     * RSADigestSigner hashes its input itself. If the algorithm is unavailable, the checked
     * exception becomes a RuntimeException.
     */
    public byte[] getDigest(byte[] bytes) {
        byte[] digest = null;
        try {
            MessageDigest digestcalc = MessageDigest.getInstance(DIGEST_ALGORITHM);
            digestcalc.reset();
            digestcalc.update(bytes, 0, bytes.length);
            digest = digestcalc.digest();
        } catch (GeneralSecurityException e) {
            Log.e(LogUtil.getTag(), "Unable to get message digest for signing", e);
            throw new RuntimeException(e);
        }
        return digest;
    }
    /**
     * Signs the passed bytes with the loaded RSA private key.
     *
     * @throws SignerException
     */
    public byte[] signBytes(byte[] bytes) throws SignerException {
        byte[] retval = null;
        Log.d(LogUtil.getTag(), "In RSASigner signBytes in " + bytes.length);
        if ((bytes == null) || (bytes.length == 0))
            throw new IllegalArgumentException("No input to sign.");

        if (!goodForSigning())
            throw new IllegalArgumentException("Key is not loaded or of incorrect type.");

        try {
            RSAPrivateKey rsaPrivateKey = cryptoKey.getRSAKey(true).getPrivateKey();
            Log.d(LogUtil.getTag(), "RSAPrivateCrtKeyParameters modulus " + rsaPrivateKey.getModulus());
            Log.d(LogUtil.getTag(), "RSAPrivateCrtKeyParameters public exponent " + rsaPrivateKey.getPublicExponent());

            // All eight values come from the same ASN.1 private key structure, in the order this
            // constructor expects: modulus, public and private exponents, both primes, both CRT
            // exponents and the coefficient.
            RSAPrivateCrtKeyParameters rsaPrivateCrtKeyParameters = new RSAPrivateCrtKeyParameters(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(), rsaPrivateKey.getPrivateExponent(),
                    rsaPrivateKey.getPrime1(), rsaPrivateKey.getPrime2(), rsaPrivateKey.getExponent1(), rsaPrivateKey.getExponent2(), rsaPrivateKey.getCoefficient());

            // RSADigestSigner hashes the input with SHA-512 and signs the digest with PKCS#1 v1.5
            // padding. The signature is as long as the modulus, for example 256 bytes for a
            // 2048-bit key.
            RSADigestSigner cipher = new RSADigestSigner(new SHA512Digest());
            cipher.init(true, rsaPrivateCrtKeyParameters);
            cipher.update(bytes, 0, bytes.length);
            // Checked exceptions from generateSignature are wrapped in RuntimeException so the
            // outer catch turns them into SignerException.
            try {
                retval = cipher.generateSignature();
                Log.d(LogUtil.getTag(), "In RSASigner signature " + retval.length);
            } catch (Exception e) {
                throw new RuntimeException("Cannot generate RSA signature. " +
                        e.getMessage(), e);
            }
        } catch (RuntimeException e) {
            Log.e(LogUtil.getTag(), "Unable to get message digest in RSASigner", e);
            throw new SignerException(e);
        }
        return retval;
    }

    /**
     * Verify the passed bytes against the passed
     * signature.
     *
     * This method throws if verification fails. If it does
     * not throw, the input bytes are returned.
     */
    public byte[] verifyBytes(byte[] bytes, byte[] signature) throws SignerException {
        byte[] retval = null;
        Log.d(LogUtil.getTag(), "In RSASigner verifyBytes in " + bytes.length);
        Log.d(LogUtil.getTag(), "In RSASigner verifyBytes signature " + signature.length);
        if ((bytes == null) || (bytes.length == 0))
            throw new IllegalArgumentException("No input to verify.");
        if (!goodForVerification())
            throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
        try {
            // Even when a private key is loaded, only its public part is read, so verification
            // uses just the modulus and public exponent.
            RSAPublicKey rsaPublicKey = cryptoKey.getRSAKey(false).getPublicKey();
            Log.d(LogUtil.getTag(), "RSAKeyParameters modulus " + rsaPublicKey.getModulus());
            Log.d(LogUtil.getTag(), "RSAKeyParameters public exponent " + rsaPublicKey.getPublicExponent());
            // The false flag marks these as public parameters, matching init(false, ...) for
            // verification.
            RSAKeyParameters rsaPublicCrtKeyParameters = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
            RSADigestSigner cipher = new RSADigestSigner(new SHA512Digest());
            cipher.init(false, rsaPublicCrtKeyParameters);
            cipher.update(bytes, 0, bytes.length);
            // A signature that does not match yields false here rather than an exception.
            boolean isSigned = cipher.verifySignature(signature);
            Log.d(LogUtil.getTag(), "In verifyBytes verified " + isSigned);
            // SignerException is a RuntimeException, so the exception thrown in this branch is
            // caught by the catch below and rethrown wrapped. Callers find the verification
            // message as the cause.
            if (!isSigned) {
                Log.w(LogUtil.getTag(), "Invalid signature in VerifyBytes of RSASigner");
                throw new SignerException("Signature verification failed.");
            } else
                retval = bytes;
        } catch (RuntimeException e) {
            Log.e(LogUtil.getTag(), "Unable to get message digest in RSASigner", e);
            throw new SignerException(e);
        }
        return retval;
    }
    /**
     * Two nulls compare equal, and a null against a non-null array is unequal. Otherwise lengths
     * and then each byte are compared: {1,2} against {1,3} returns false at index 1.
     */
    static public boolean arraysEqual(byte[] b1, byte[] b2)  {
        if( b1 == null && b2 == null )
            return true;
        else if( b1 != null && b2 == null )
            return false;
        else if( b1 == null && b2 != null )
            return false;
        else if( b1.length !=  b2.length )
            return false;
        else {
            for( int i=0; i < b1.length;  i++ ){
                if( b1[i] != b2[i] )
                    return false;
            }
            return true;
        }
    }

}
