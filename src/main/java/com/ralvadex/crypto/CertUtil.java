/*
 * Creates RSA key pairs and self-signed X.509 certificates, and signs, verifies and decodes keys
 * and certificates through the Java security APIs. Builder collects optional settings that fall
 * back to defaults. Its build method generates a key pair when none was given, calls
 * generateSelfSigned, and packs both results into CertData. Every JCA lookup uses the platform
 * provider from API 28 and the provider named "BC" below it, and the static initializer runs
 * CryptoUtil.init when the class loads. Failures are logged and returned as null or false rather
 * than thrown, except for an empty principal in generateSelfSigned.
 */
package com.ralvadex.crypto;

import android.os.Build;
import android.util.Log;

import com.ralvadex.util.DateUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.StringEnum;
import com.ralvadex.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Utility to generate, sign, and verify X.509 certificate and others.
 */

public class CertUtil implements Serializable {
    public static Builder builder() {
        return new Builder();
    }

    public static CertUtil instance() {
        return new CertUtil();
    }

    /**
     * This nested CertType is a separate type from the package-level CertType enum and shadows it
     * inside CertUtil. Its only value wraps "X.509", the same string getX509Cert compares against
     * Certificate.getType().
     */
    public static class CertType extends StringEnum {
        public static final CertType X509 = new CertType("X.509");
        private static CertType[] values = {X509};

        private CertType(String value) {
            super(value);
        }

        /**
         * The lookup goes through StringEnum against the values array; build only produces a
         * certificate for X509.
         */
        public static CertType valueOf(String type) {
            return StringEnum.valueOf(type, values);
        }
    }

    /**
     * These names are passed unchanged to JcaContentSignerBuilder and Signature.
     */
    public static class Algorithm extends StringEnum {
        public static final Algorithm SHA256withRSA = new Algorithm("SHA256withRSA");
        public static final Algorithm SHA384withRSA = new Algorithm("SHA384withRSA");
        public static final Algorithm SHA512withRSA = new Algorithm("SHA512withRSA");
        private static Algorithm[] values = {SHA256withRSA, SHA384withRSA, SHA512withRSA};

        private Algorithm(String value) {
            super(value);
        }

        public static Algorithm valueOf(String algorithm) {
            return StringEnum.valueOf(algorithm, values);
        }
    }

    private static final CertType defaultType = CertType.X509;
    private static final Algorithm defaultAlgorithm = Algorithm.SHA256withRSA;
    /**
     * 3650 days. It is used when the builder has no expiry, and by generateSelfSigned when
     * expireAfter is null.
     */
    private static long defaultValidity = 365 * 10;  // in days
    private static int defaultKeySize = 2048;

    /**
     * Builder.withKeySize ignores any size below this value.
     */
    public static final long MIN_KEY_SIZE = 2048;    // RSA key size requires more bits than other key types.

    public static class CertData {
        private Certificate cert;
        private KeyPair keyPair;

        /**
         * Returns null when no certificate is set or its type is not "X.509", so callers must
         * check the result before use.
         */
        public X509Certificate getX509Cert() {
            if(cert != null && "X.509".equals(cert.getType())) {
                return (X509Certificate) cert;
            } else {
                return null;
            }
        }

        public Certificate getCert() {
            return cert;
        }

        public void setCert(Certificate cert) {
            this.cert = cert;
        }

        public KeyPair getKeyPair() {
            return keyPair;
        }

        public void setKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
        }
    }

    /**
     * Holds the settings for one certificate. Fields that are never set keep the defaults above,
     * and every setter returns this for chaining.
     */
    public static class Builder {
        private String principal;
        private CertType type = defaultType;
        private KeyPair keyPair;
        private BigInteger serial;
        private Algorithm algorithm = defaultAlgorithm;
        private long validity = defaultValidity; // in days
        private int keySize = defaultKeySize;  // in bits
        private Date validFrom;
        private Date expiry;

        private Builder() {
        }

        public CertData build() {
            // Returns null rather than throwing, so callers of build must check for null;
            // generateSelfSigned would throw on the same input.
            if(TextUtil.isEmpty(principal)) {
                Log.w(LogUtil.getTag(), "Principal cannot be empty.");
                return null;
            }

            CertData data = new CertData();

            if(keyPair == null) {
                // The generated pair is stored in the builder's field, so a later build on the
                // same builder reuses it.
                keyPair = generateKeyPair(keySize);
                if(keyPair == null) {
                    Log.w(LogUtil.getTag(), "Failed to generate key pair.");
                    return null;
                }
            }
            data.setKeyPair(keyPair);

            if(type == CertType.X509) {
                X509Certificate cert = CertUtil.generateSelfSigned(keyPair, algorithm.toString(), principal,
                        serial, validFrom, expiry == null ? DateUtil.daysFromNow(validity) : expiry);
                if(cert == null) {
                    Log.w(LogUtil.getTag(), "Failed to generate.");
                    return null;
                } else {
                    data.setCert(cert);
                }
            } else {
                // For other types the result still carries the key pair but has no certificate.
                Log.w(LogUtil.getTag(), "Unsupported type: " + type);
            }

            return data;
        }

        public Date expiry() {
            return expiry;
        }

        public Builder withExpiry(Date expiry) {
            this.expiry = expiry;
            return this;
        }

        public Date validFrom() {
            return validFrom;
        }

        public Builder withValidFrom(Date validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        public CertType type() {
            return type;
        }

        public Builder withType(String type) {
            // Resolves the name through CertType.valueOf; a null result leaves the current type
            // unchanged.
            return withType(CertType.valueOf(type));
        }

        public Builder withType(CertType type) {
            if(type != null) {
                this.type = type;
            }
            return this;
        }

        public KeyPair keyPair() {
            return keyPair;
        }

        public Builder withKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        public BigInteger serial() {
            return serial;
        }

        public Builder withSerial(BigInteger serial) {
            this.serial = serial;
            return this;
        }

        public String principal() {
            return principal;
        }

        public Builder withPrincipal(String principal) {
            this.principal = principal;
            return this;
        }

        public Algorithm algorithm() {
            return algorithm;
        }

        public Builder withAlgorithm(Algorithm algorithm) {
            if(algorithm != null) {
                this.algorithm = algorithm;
            }
            return this;
        }

        public Builder withAlgorithm(String algorithm) {
            return withAlgorithm(Algorithm.valueOf(algorithm));
        }

        public long validity() {
            return validity;
        }

        public Builder withValidity(long validity) {
            // Values of 1 or less are ignored and the previous validity is kept.
            if(validity > 1) {
                this.validity = validity;
            }
            return this;
        }

        public int keySize() {
            return keySize;
        }

        public Builder withKeySize(int keySize) {
            // Sizes under 2048 bits are ignored, e.g. 1024 keeps the default 2048.
            if(keySize >= CertUtil.MIN_KEY_SIZE) {
                this.keySize = keySize;
            }

            return this;
        }
    }

    static {
        CryptoUtil.init(); // make sure provider, etc. are initialized.
    }

    /**
     * Verify if a message is actually signed by private key of the (provided) certificate.
     * @param message The message that was signed.
     * @param signature Message's signature
     * @param cert Certificate of the public key
     * @return True if it is verified, false otherwise.
     */
    public static boolean verify(@NotNull byte[] message, @NotNull byte[] signature, @NotNull X509Certificate cert) {
        try {
            Signature s;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Takes the algorithm from the certificate's own signature, so the message must
                // have been signed with that same algorithm, e.g. SHA256withRSA for certificates
                // built here with defaults.
                s = Signature.getInstance(cert.getSigAlgName());
            } else {
                s = Signature.getInstance(cert.getSigAlgName(), "BC");
            }
            s.initVerify(cert.getPublicKey());
            s.update(message);
            return s.verify(signature);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to verify message signature.", e);
            // Any error, including a wrong key type or a malformed signature, is reported as not
            // verified.
            return false;
        }
    }

    public static byte[] sign(@NotNull byte[] message, @NotNull PrivateKey key) {
        // Uses SHA256withRSA, so the key must be an RSA private key.
        return sign(message, key, defaultAlgorithm.toString());
    }

    public static byte[] sign(@NotNull byte[] message, @NotNull PrivateKey key, @NotNull String algorithm) {
        try {
            Signature s;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                s = Signature.getInstance(algorithm);
            } else {
                s = Signature.getInstance(algorithm, "BC");
            }
            s.initSign(key);
            s.update(message);
            return s.sign();
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to sign message.", e);
        }

        // Null means signing failed; the exception was only logged.
        return null;
    }

    public static PrivateKey decodePrivateKey(@NotNull byte[] in) {
        return decodePrivateKey(in, "RSA");
    }

    public static PrivateKey decodePrivateKey(@NotNull byte[] in, @NotNull String algorithm) {
        try {
            KeyFactory fact;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                fact = KeyFactory.getInstance(algorithm);
            } else {
                fact = KeyFactory.getInstance(algorithm, "BC");
            }
            // The input must be DER-encoded PKCS#8 bytes, and the one-argument overload assumes
            // RSA.
            PKCS8EncodedKeySpec pvtKeySpec = new PKCS8EncodedKeySpec(in);
            return fact.generatePrivate(pvtKeySpec);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to decode.", e);
        }

        return null;
    }

    /**
     * Decode a certificate.
     * @param in the raw data of the certificate.
     * @return A X.509 certificate, or null in case of error.
     */
    public static X509Certificate decode(@NotNull byte[] in) {
        return decode(new ByteArrayInputStream(in));
    }

    public static X509Certificate decode(@NotNull InputStream in) {
        try {
            final CertificateFactory factory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                factory = CertificateFactory.getInstance("X.509");
            } else {
                factory = CertificateFactory.getInstance("X.509", "BC");
            }

            // Reads one certificate from the stream. Any other certificate kind fails the cast,
            // which is caught here, so the method returns null.
            return (X509Certificate) factory.generateCertificate(in);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to decode cert", e);
        }

        return null;
    }

    public static KeyPair generateKeyPair(int keySize) {
        return generateKeyPair("RSA", keySize);
    }

    /**
     * Create a new key pair (public, private).
     *
     * @param keySize in bits.
     * @return a KeyPair that has both public and private keys.
     */
    public static KeyPair generateKeyPair(String algorithm, int keySize) {
        try {
            KeyPairGenerator caKeyGen;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                caKeyGen = KeyPairGenerator.getInstance(algorithm);
            } else {
                caKeyGen = KeyPairGenerator.getInstance(algorithm, "BC");
            }

            // Uses a fresh SecureRandom on each call. keySize is in bits and is passed on
            // unchecked, so a size the provider rejects ends in a printed stack trace and a null
            // return.
            caKeyGen.initialize(keySize, new SecureRandom());
            return caKeyGen.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    // Default algorithm for signature: "SHA256withRSA".
    public static X509Certificate generateSelfSigned(@NotNull KeyPair keyPair, @NotNull String algorithm,
                                                     @NotNull String principal, BigInteger serial,
                                                     Date validFrom, Date expireAfter) {

        if (TextUtil.isEmpty(principal)) {
            throw new IllegalArgumentException("Principal must not be empty.");
        }

        // Use a random number or any other unique number.
        BigInteger serialNumber = (serial == null) ? new BigInteger(160, new SecureRandom()) : serial;

        // We valid the certificate for some number of days. Any client
        // checking it will notice problems in an expiring certificate.
        Date validYesterday = validFrom == null ? DateUtil.daysFromNow(-1L) : validFrom;
        // A null start means one day ago, set just above, and a null end means defaultValidity
        // days ahead.
        Date validDaysFromNow = expireAfter == null ? DateUtil.daysFromNow(defaultValidity) : expireAfter;
        // Equal start and end pass this strict before test; an end earlier than the start returns
        // null.
        if(validDaysFromNow.before(validYesterday)) {
            Log.w(LogUtil.getTag(), "Invalid validity dates are given.");
            return null;
        }

        try {
            // Re-encodes the public key as SubjectPublicKeyInfo for the certificate body.
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

            // Self-signed: issuer and subject are the same name.
            X500Name names = new X500Name("CN=" + principal);
            // The principal becomes the CN value as given. A string X500Name cannot parse throws,
            // is caught below, and gives null.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(names, serialNumber,
                    validYesterday, validDaysFromNow, names, subPubKeyInfo);

            ContentSigner signer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The signer uses the private key of the same pair, which is what makes the
                // certificate self-signed.
                signer = new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate());
            } else {
                signer = new JcaContentSignerBuilder(algorithm).setProvider("BC")
                        .build(keyPair.getPrivate());
            }

            X509CertificateHolder holder = builder.build(signer);
            // Converts the Bouncy Castle holder into a java.security X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to create new X.509 certificate.", e);
        }

        return null;
    }
}
