package com.ralvadex.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.util.LogUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.generators.DHKeyPairGenerator;
import org.bouncycastle.crypto.generators.DHParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * Singleton holding static RSA and AES generators and one SecureRandom. All of them are ready only
 * after getInstance has run init.
 */
public class RandomGenerator {

    private static volatile RandomGenerator instance = null;
    private static KeyPairGenerator asymmetricKeyPairGenerator;
    private static KeyGenerator symmetricKeyGenerator;
    private static SecureRandom secureRandom;

    public static final int AES_KEY_SIZE = 256;

    public static final int RSA_KEY_SIZE = 2048;

    /**
     * Prime size in bits, used by generateDHParameters().
     */
    public static final int DH_KEY_SIZE = 2048;

    public static final int PAILLIER_KEY_SIZE = 1024;
    /**
     * Size in bytes: 32 bytes is 256 bits. AES_KEY_SIZE, by contrast, counts bits.
     */
    public static final int HMAC_KEY_SIZE = 32;
    public static final int PASSPHRASE_SIZE = 32;

    // Default Diffie-Hellman prime P and generator G: the 2048-bit MODP group of RFC 3526.
    private static BigInteger DH_P = DHStandardGroups.rfc3526_2048.getP();
    private static BigInteger DH_G = new BigInteger("2");
    /**
     * Set to DH_P/DH_G by init, and replaced by generateDHParameters, SetDHParameters or
     * setDHParameters.
     */
    private static DHParameters dhParams = null;

    // The alphabet represents valid characters when trying
    // to generate a password.
    public static final String alphabet = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890`~!@#$%^&*()-=_+[]{}|:',./<>?");

    // this alphabet limits to a-zA-Z and 0 to 9
    public static final String simpleAlphabet = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");

    // this alphabet limits to a-z and 2 to 7.
    public static final String base32Alphabet = new String("abcdefghijklmnopqrstuvwxyz234567");

    private RandomGenerator() throws RandomGeneratorException {
        init();
    }

    private static void init() throws RandomGeneratorException {
        // The work runs only while asymmetricKeyPairGenerator is still null.
        if (asymmetricKeyPairGenerator == null)
        {
            try {
                // A failure here is only logged, and initialisation goes on.
                PRNGFixes.apply();
            }
            catch (Exception ex) {
                Log.e(LogUtil.getTag(), "Unable to appy PRNG fixes.");
            }

            try
            {
                // Below API 28 BouncyCastle is added as the first provider if missing and named as
                // "BC" below. From API 28 the default providers are used.
                if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Security.getProvider("BC") == null) {
                    Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    asymmetricKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
                    symmetricKeyGenerator = KeyGenerator.getInstance("AES");
                } else {
                    asymmetricKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
                    symmetricKeyGenerator = KeyGenerator.getInstance("AES", "BC");
                }
                secureRandom = new SecureRandom();
                // initialize DH params
                dhParams = new DHParameters(DH_P, DH_G);
            }
            catch (Exception ex) {
                Log.e(LogUtil.getTag(), "RandomGenerator: Unable to initialize: ", ex);
                throw new RandomGeneratorException();
            }

            // Sizes are in bits: RSA 2048, AES 256.
            asymmetricKeyPairGenerator.initialize(RSA_KEY_SIZE);
            symmetricKeyGenerator.init(AES_KEY_SIZE);
        }
    }

    /**
     * Provides the shared instance of the class.
     */
    public static RandomGenerator getInstance() throws RandomGeneratorException {
        if (instance == null) {
            // singleton_lock is declared further down. Static initialisers run before any static
            // method, so it is already non-null here.
            synchronized (singleton_lock) {
                if (instance == null) {
                    instance = new RandomGenerator();
                }
            }
        }
        return instance;
    }

    public KeyPair generateKeyPair() {
        // Uses the static generator, so getInstance must have run first.
        return asymmetricKeyPairGenerator.generateKeyPair();
    }

    public SecretKey generateSymmetricKey() {
        return symmetricKeyGenerator.generateKey();
    }

    /**
     * Fills the given array in place; its length sets how many random bytes are drawn.
     */
    public void generateRandom(byte[] bytes) {
        secureRandom.nextBytes(bytes);
    }

    public String generateSimplePassphrase() {
        return generateSimplePassphrase(PASSPHRASE_SIZE);
    }
    public String generateSimplePassphrase(int passphraseSize) {
        // base32Alphabet has 32 characters, so each one carries 5 bits; the default 32 characters
        // give 160 bits.
        return generatePassphrase(base32Alphabet, passphraseSize);
    }

    /**
     * Generates a randomized passphrase.
     * Uses default alphabet and length.
     */
    public String generatePassphrase() {
        return generatePassphrase(alphabet, PASSPHRASE_SIZE);
    }

    /**
     * Gets a new randomized passphrase based
     * on the alphabet passed in and
     * the passphrase size length. A null alphabet
     * or non-positive size falls back to the defaults.
     */
    public String generatePassphrase(String alphabet, int passphraseSize) {
        // A null alphabet falls back to the default, but an empty one makes nextInt(0) throw
        // IllegalArgumentException.
        alphabet = alphabet != null ? alphabet : RandomGenerator.alphabet;
        passphraseSize = passphraseSize > 0 ? passphraseSize : PASSPHRASE_SIZE;

        StringBuilder sb = new StringBuilder(passphraseSize);
        for (int i = 0; i < passphraseSize; i++)
            sb.append(alphabet.charAt(secureRandom.nextInt(alphabet.length())));
        return sb.toString();
    }

    public byte[] generateHmacKey() {
        byte[] buf = new byte[HMAC_KEY_SIZE];
        generateRandom(buf);
        return buf;
    }
    /**
     * Generates a key of the given type.
     *
     * @throws RandomGeneratorException
     */
    public CryptoKey generateKey(Context context, CertType certType, String commonName, String password)
        throws RandomGeneratorException {


        // && binds tighter than ||, so a null certType is always rejected. A missing name or
        // password is rejected only for OPENPGP, X509 and RSA; SYMMETRIC, HASH and DH ignore both.
        if (certType == null ||
            (commonName == null || commonName.isEmpty() || password == null || password.length() == 0) &&
            (certType == CertType.OPENPGP || certType == CertType.X509 || certType == CertType.RSA))
        {
            throw new IllegalArgumentException("Invalid key generation parameters.");
        }
        CryptoKey cryptoKey = null;
        try {
            switch (certType) {
                case X509:
                    cryptoKey = new CryptoKey(context);
                    X509Key x509Key = new X509Key(context);

                    x509Key.createX509Key();
                    Log.d(LogUtil.getTag(), "generateKey X509Key cert " + x509Key.getCert());
                    Log.d(LogUtil.getTag(), "generateKey X509Key privateKey " + x509Key.getPrivateKey());
                    Log.d(LogUtil.getTag(), "generateKey X509Key publicKey " + x509Key.getPublicKey());
                    cryptoKey.setX509Key(x509Key, true);
                    break;

                case OPENPGP:
                    cryptoKey = new CryptoKey(context);
                    PGPSecretKey pgpSecretKey = generatePGPSecretKey(commonName, password);
                    Log.d(LogUtil.getTag(), "generateKey PGPSecretKey " + pgpSecretKey.getEncoded().length);
                    cryptoKey.setPGPSecretKey(pgpSecretKey);
                    break;

                case SYMMETRIC:
                    Log.d(LogUtil.getTag(), "generateKey ctx " + context);
                    cryptoKey = new CryptoKey(context);
                    SecretKey secretKey = generateSymmetricKey();
                    Log.d(LogUtil.getTag(), "generateKey symmetricKey " + secretKey);
                    cryptoKey.setSymmetricKey(secretKey);
                    break;

                case RSA:
                    cryptoKey = new CryptoKey(context);
                    RSAKey rsaKey = new RSAKey(context);
                    Log.d(LogUtil.getTag(), "generateKey RSAKey bf createRSAKey");
                    rsaKey.createRSAKey();
                    Log.d(LogUtil.getTag(), "generateKey RSAKey af createRSAKey");

                    cryptoKey.setRSAKey(rsaKey, true);
                    break;

                case HASH:
                    cryptoKey = new CryptoKey(context);
                    cryptoKey.setHashKey(generateHmacKey());
                    break;

                case DH:
                    Log.d(LogUtil.getTag(), "In randomGenerator generateKey");
                    cryptoKey = new CryptoKey(context);
                    // A null argument selects the static dhParams: DH_P/DH_G unless they have been
                    // replaced.
                    DHKeyInfo dhKeyInfo = generateDHKey(null);
                    Log.d(LogUtil.getTag(), "In randomGenerator bf setDiffieHellmanKey");
                    cryptoKey.setDiffieHellmanKey(dhKeyInfo);
                    break;

                default:
                    // Any other CertType, such as PUBLIC or SECRET, ends here and leaves as
                    // RandomGeneratorException.
                    throw new Exception();
            }
        }
        catch (Exception ex) {
            // Every failure becomes a RandomGeneratorException with no message; the cause only
            // reaches the log.
            Log.e(LogUtil.getTag(), "Unable to generate key. ", ex);
            throw new RandomGeneratorException();
        }
        return cryptoKey;
    }

    /**
     * Generate a PGP secret key from a new RSA key pair,
     * protected with the given password.
     *
     * @throws RandomGeneratorException
     * @throws NoSuchProviderException
     * @throws PGPException
     */
    public static PGPSecretKey generatePGPSecretKey(String commonName, String password)
        throws RandomGeneratorException, NoSuchProviderException, PGPException {
        if (commonName == null || commonName.isEmpty() || password == null || password.length() == 0)
            throw new IllegalArgumentException("Invalid PGP secret key generation parameters.");

        PGPSecretKey pgpSecretKey = null;

        // getInstance makes sure init has run, so this is a 2048-bit RSA pair.
        KeyPair rsaKeyPair = getInstance().generateKeyPair();
        // SHA-1 is passed below as the secret-key checksum calculator.
        PGPDigestCalculator sha1Calculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The creation time is part of the OpenPGP fingerprint, so keys made from the same pair at
        // different times differ.
        JcaPGPKeyPair pgpKeyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsaKeyPair, new java.util.Date());
        JcePBESecretKeyEncryptorBuilder secretKeyBuilder = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1Calculator);
        // Same provider split as in init.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            secretKeyBuilder = secretKeyBuilder.setProvider("BC");

        // The two nulls mean the self-certification carries no hashed or unhashed subpackets.
        pgpSecretKey =
            new PGPSecretKey(
                PGPSignature.DEFAULT_CERTIFICATION,
                pgpKeyPair,
                commonName,
                sha1Calculator,
                null,
                null,
                new JcaPGPContentSignerBuilder(
                    pgpKeyPair.getPublicKey().getAlgorithm(),
                    HashAlgorithmTags.SHA1),
                secretKeyBuilder.build(password.toCharArray()));
        return pgpSecretKey;

    }

    private static final Object singleton_lock = new Object();

    /**
     * Generated from base password and salt, generates a key
     * using password-based key encryption with a default
     * iteration count of 2000.
     *
     * @param password The password for use. What was used
     *                 to generate the salt should be used
     *                 when using PBE to generate the key.
     * @param salt Preferably random... but _something_.
     * @throws RandomGeneratorException
     */
    public static SecretKey generatePbeKey(String password, String salt)
        throws RandomGeneratorException {
        // 2000 is above the 1000 threshold, so it is used as given.
        return generatePbeKey(password, salt, 2000);
    }

    /**
     * Generates a PBE key with a high iteration count.
     *
     * @throws RandomGeneratorException
     */
    public static SecretKey generateStrongPbeKey(String password, String salt)
        throws RandomGeneratorException {
        return generatePbeKey(password, salt, 327661);
    }

    /**
     * Generated from base password and salt, generates a key
     * using password-based key encryption.
     *
     * @param password The password for use. What was used
     *                 to generate the salt should be used
     *                 when using PBE to generate the key.
     * @param salt Preferably random... but _something_.
     * @param iterations Iteration count. If a value of
     *                   1000 or less is given here then
     *                   iterations gets the value of 327661.
     * @throws RandomGeneratorException
     */
    public static SecretKey generatePbeKey(String password, String salt, int iterations)
        throws RandomGeneratorException {

        SecretKey key = null;
        try
        {
            // Any count of 1000 or less, zero and negatives included, becomes 327661. For example,
            // 1000 gives 327661 while 1001 is kept.
            iterations = iterations > 1000 ? iterations : 327661;

            PKCS5S2ParametersGenerator pbeParamsGen = new PKCS5S2ParametersGenerator();
            // A null password or salt throws inside the try and is reported as
            // RandomGeneratorException.
            pbeParamsGen.init(
                PKCS5S2ParametersGenerator.PKCS5PasswordToBytes(password.toCharArray()),
                salt.getBytes("utf-8"),
                iterations);
            // The argument is in bits: 256 gives a 32-byte key.
            KeyParameter keyParams = (KeyParameter) pbeParamsGen.generateDerivedParameters(256);

            key = new SecretKeySpec(keyParams.getKey(),"AES");
        }
        catch (Exception ex) {
            Log.e(LogUtil.getTag(), "Unable to generate PBE key", ex);
            throw new RandomGeneratorException();
        }
        return key;
    }

    /**
     * Generates and stores DH parameters.
     */
    public static DHParameters generateDHParameters() {
        return generateDHParameters(RandomGenerator.DH_KEY_SIZE);
    }

    /**
     * Generates and stores DH parameters
     * with the given prime size.
     *
     */
    public static DHParameters generateDHParameters(int primeSize) {

        DHParametersGenerator pGen = new DHParametersGenerator();
        // 80 is the primality certainty. Searching for a 1024-bit prime can take a long time.
        pGen.init(primeSize, 80, new SecureRandom());

        // Also replaces the static dhParams, so later DH keys from generateKey use these
        // parameters.
        return dhParams = pGen.generateParameters();
    }

    /**
     * Sets the DH parameters dhParams to
     * be used when creating a DHKeyPairGenerator.
     *
     * @param params
     */
    public static void SetDHParameters(DHParameters params) {
        // A null argument keeps the current parameters; setDHParameters behaves the same way.
        if (params != null)
            RandomGenerator.dhParams = params;
    }

    /**
     * Generates a DH key. Also, DH parameters
     * will need to be generated in order to
     * create keys. They can be set using the
     * SetDHParameters method. If params is
     * null, then the static field
     * RandomGenerator.dhParams is used.
     *
     * @param params
     */
    public DHKeyInfo generateDHKey(DHParameters params) {
        if (params == null)
            params = RandomGenerator.dhParams;
        // Returns null rather than throwing when no parameters are available.
        if (params == null)
            return null;
        DHKeyGenerationParameters kgParams = new DHKeyGenerationParameters(secureRandom, params);
        DHKeyPairGenerator dhKeyGen = new DHKeyPairGenerator();
        dhKeyGen.init(kgParams);
        AsymmetricCipherKeyPair keyPair = dhKeyGen.generateKeyPair();
        DHKeyInfo dhKeyInfo = new DHKeyInfo();
        dhKeyInfo.setKey(keyPair);
        return dhKeyInfo;
    }

    public static DHParameters getDefaultDHParameters() {
        // Builds a new object each call and leaves dhParams untouched.
        return new DHParameters(DH_P, DH_G);
    }

    public static void setDHParameters(DHParameters dhParams) {
        if (dhParams != null)
            RandomGenerator.dhParams = dhParams;
    }

    public static int asymmetricKeySize() {
        return AES_KEY_SIZE;
    }

    public static int symmetricKeySize() {
        // 256 / 8 = 32 bytes.
        return AES_KEY_SIZE / 8;
    }

    public static class RandomGeneratorException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * This class only ever throws through this constructor, so the message is null and the
         * details are in the log.
         */
        public RandomGeneratorException() {}
        public RandomGeneratorException(String detailMessage) {
            super(detailMessage);
        }
    }
}
