/*
 * Encrypts a buffered byte payload to a PGP public key, or decrypts a PGP message with a secret
 * key and passphrase, and writes the result to the inherited output stream. getResult is the entry
 * point: when no CryptoKey is loaded it rebuilds one from the JSON key bytes, then picks
 * encryptBytes or decryptBytes from the inherited encrypt flag. Encryption wraps the input in a
 * literal data packet, which may be compressed, encrypts it with the configured symmetric
 * algorithm and can add armor; decryption unwraps the same packet layers in reverse. Both paths
 * run checkInput first and hold the whole message in memory.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * A generic class to do PGP encryption/decryption of data in any form.
 */
public class PgpCipher extends Cipher {
  // Symmetric key algorithm ids:
  // 1 IDEA
  // 2 TRIPLE_DES
  // 3 CAST5
  // 4 BLOWFISH
  // 5 SAFER
  // 6 DES
  // 7 AES_128
  // 8 AES_192
  // 9 AES_256
  // 10 TWOFISH
  public static final int DEFAULT_PGP_SYMMETRIC = PGPEncryptedData.AES_256;

  /**
   * File name written into each literal data packet this class creates; decryptBytes never reads
   * it back.
   */
  private static final String defaultFileName = "data";

  /**
   * Off by default, so encryption emits binary packets; decryption accepts armored or binary input
   * because PGPUtil.getDecoderStream detects the armor.
   */
  private boolean enable_armor = false;
  /**
   * When true, encryption adds a modification detection packet, which decryptBytes then checks
   * after reading the literal data.
   */
  private boolean enable_integrity_check = true;

  // zip=ZIP, none = no compression.
  private int compression = PGPCompressedData.ZIP;
  /**
   * Symmetric algorithm id from the list above; it also decides getBlockSize. Only the get(int)
   * factory changes it.
   */
  private int symmetric = DEFAULT_PGP_SYMMETRIC;

  private PgpCipher() {}
  private PgpCipher(Context context) { withContext(context); }

  public static PgpCipher get() {
    return new PgpCipher();
  }
  public static PgpCipher get(Context context) { return new PgpCipher(context); }
  /**
   * The id is stored as given, without checking it against the list above.
   */
  public static PgpCipher get(int symmetricKey) {
    PgpCipher cipher = new PgpCipher();
    cipher.symmetric = symmetricKey;
    return cipher;
  }

  /**
   * Accepts only PGP public or secret keys; null raises IllegalArgumentException and any other
   * type RuntimeException, and cryptoKey keeps its earlier value in both cases.
   */
  private void loadKey(CryptoKey inKey) {
    if (inKey == null) {
      throw new IllegalArgumentException();
    }
    if (inKey.getKeyType() == CryptoKeyType.PGP_PUBLIC
        || inKey.getKeyType() == CryptoKeyType.PGP_SECRET) {
      cryptoKey = inKey;
    } else {
      throw new RuntimeException("Invalid crypto key type for PgpCipher.");
    }
  }

  /**
   * Errors from loadKey are logged and swallowed, so this returns the same instance even when the
   * key was rejected, and cryptoKey keeps its earlier value.
   */
  @Override
  public PgpCipher withKey(CryptoKey inKey) {
    try {
      loadKey(inKey);
    } catch (Exception ex) {
      Log.e(LogUtil.getTag(), "Failed to load key.", ex);
    }
    return this;
  }
  @Override
  protected void getResult() {
    // Without a loaded crypto key, restore it from its JSON form.
    if (cryptoKey == null && key != null) {
      try {
        // A JSON parse failure and a wrong key type both end up wrapped in one RuntimeException.
        loadKey(JsonUtil.fromJson(CryptoKey.class, key));
      } catch (Exception ex) {
        throw new RuntimeException("No valid pgp key found.", ex);
      }
    }

    try {
      // The whole result is built in memory before anything reaches outputStream, so a failure
      // writes nothing.
      byte[] result = encrypt ? encryptBytes() : decryptBytes();
      outputStream.write(result);
    } catch (Exception e) {
      throw new RuntimeException("Failed to process data.", e);
    }
  }

  /**
   * Returns the cipher block size in bits: the six listed legacy ciphers give 64 and every other
   * id gives 128, e.g. the default AES_256 gives 128.
   */
  public int getBlockSize() {
    if (symmetric == PGPEncryptedData.BLOWFISH ||
        symmetric == PGPEncryptedData.CAST5 ||
        symmetric == PGPEncryptedData.IDEA ||
        symmetric == PGPEncryptedData.DES ||
        symmetric == PGPEncryptedData.SAFER ||
        symmetric == PGPEncryptedData.TRIPLE_DES) {
      return 64;
    } else {
      return 128;
    }
  }

  /**
   * Nests a literal packet inside a compressed packet. The literal stream must close before the
   * compressor so the literal packet is complete inside the compressed stream; the bytes returned
   * are plaintext packets, not yet encrypted.
   */
  protected byte[] makeCompressedLiteralData(byte[] input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The compressed data generator.
    OutputStream zipOut = new PGPCompressedDataGenerator(compression).open(out);
    // The literal compressed data.
    OutputStream litOut = new PGPLiteralDataGenerator()
        .open(zipOut, PGPLiteralData.BINARY, defaultFileName, input.length, new Date());
    litOut.write(input);
    litOut.close();
    // Close compressor.
    zipOut.close();
    return out.toByteArray();
  }
  /**
   * Same literal packet without compression, used by encryptBytes when compression is
   * UNCOMPRESSED.
   */
  protected byte[] makeLiteralData(byte[] input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The literal data.
    OutputStream litOut = new PGPLiteralDataGenerator()
        .open(out, PGPLiteralData.BINARY, defaultFileName, input.length, new Date());
    litOut.write(input);
    litOut.close();
    return out.toByteArray();
  }

  // Basic sanity check on input.
  private void checkInput() {
    // A key counts as present if the raw key bytes are non-empty or a CryptoKey is loaded.
    if (((key == null || key.length <= 0) && cryptoKey == null)) {
      throw new RuntimeException("Key cannot be empty.");
    }
    if (data.size() <= 0) {
      throw new RuntimeException("Data cannot be empty.");
    }
    if (!encrypt && TextUtil.isEmpty(passphrase)) {
      throw new RuntimeException("No passphrase for decryption.");
    }
    // PGP_SECRET is allowed in both directions and PGP_PUBLIC only when encrypting, so decrypting
    // with a public key fails here.
    CryptoKeyType keyType = cryptoKey.getKeyType();
    if (!(keyType == CryptoKeyType.PGP_SECRET)
        && !(encrypt && keyType == CryptoKeyType.PGP_PUBLIC)) {
      throw new RuntimeException("Invalid crypto key type.");
    }
  }
  /**
   * Builds plaintext literal packets, then a session key packet encrypted to the public key plus
   * the symmetrically encrypted data, then armor if it is enabled.
   */
  private byte[] encryptBytes() {
    checkInput();
    if (cryptoKey.getPGPPublicKey() == null) {
      throw new RuntimeException("Public key not found in crypto key.");
    }
    byte[] input = data.toByteArray();

    Log.v(LogUtil.getTag(), "Encrypting " + input.length + " bytes");

    JcePGPDataEncryptorBuilder dataEncryptor =
        new JcePGPDataEncryptorBuilder(symmetric).setWithIntegrityPacket(enable_integrity_check)
            .setSecureRandom(new SecureRandom());
    // Below Android P each builder is pinned to the provider named BC; from P on no provider is
    // set.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      dataEncryptor.setProvider("BC");
    }
    PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(dataEncryptor);

    try {
      // The literal packet is built first because its exact length is needed to open the encrypted
      // stream.
      byte[] literalData = (compression == PGPCompressedData.UNCOMPRESSED)
          ? makeLiteralData(input)
          : makeCompressedLiteralData(input);

      JcePublicKeyKeyEncryptionMethodGenerator keyMethod =
          new JcePublicKeyKeyEncryptionMethodGenerator(cryptoKey.getPGPPublicKey());
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        keyMethod.setProvider("BC");
      }

      // The encrypted data generator.
      encryptedDataGenerator.addMethod(keyMethod);

      ByteArrayOutputStream ret = new ByteArrayOutputStream();
      OutputStream fOut = enable_armor ? new ArmoredOutputStream(ret) : ret;
      // Opening with a length writes a definite-length packet, so literalData must be written in
      // full before closing.
      OutputStream out = encryptedDataGenerator.open(fOut, literalData.length);
      out.write(literalData);
      // The encrypted stream closes first so it can finish its packet, including any integrity
      // packet, and then the armor stream closes to write its trailer.
      out.close();
      fOut.close();

      return ret.toByteArray();
    } catch (Exception ex) {
      throw new RuntimeException("Failed to encrypt", ex);
    }
  }
  /**
   * Reverses encryptBytes: finds the encrypted data list, picks the session packet addressed to
   * this key's ID, unlocks the secret key with the passphrase, then unwraps optional compression
   * down to the literal data.
   */
  private byte[] decryptBytes() {
    checkInput();
    byte[] input = data.toByteArray();
    Log.v(LogUtil.getTag(), "Decrypting " + input.length + " bytes");

    ByteArrayInputStream in = new ByteArrayInputStream(input);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      InputStream decoderStream = PGPUtil.getDecoderStream(in);
      PGPObjectFactory pgpF = new PGPObjectFactory(decoderStream, new BcKeyFingerprintCalculator());
      PGPEncryptedDataList enc;

      // The first object may be a marker packet rather than the list, in which case the next
      // object is taken.
      Object o = pgpF.nextObject();
      if (o instanceof PGPEncryptedDataList) {
        enc = (PGPEncryptedDataList) o;
      } else {
        enc = (PGPEncryptedDataList) pgpF.nextObject();
      }

      // The factory returns null when the stream holds no further object.
      if (enc == null) {
        throw new RuntimeException("Invalid input.");
      }

      Iterator it = enc.getEncryptedDataObjects();
      boolean found = false;

      PGPPublicKeyEncryptedData pbe = null;
      // Takes the first recipient whose key ID equals the loaded public key's ID and logs and
      // skips the others; if none match, decryption stops before the passphrase is used.
      while (!found && it.hasNext()) {
        pbe = (PGPPublicKeyEncryptedData) it.next();
        if (pbe.getKeyID() == cryptoKey.getPGPPublicKey().getKeyID()) {
          found = true;
        } else {
          Log.w(LogUtil.getTag(), "keyid doesn't match incoming keyid: "
              + Long.toHexString(cryptoKey.getPGPPublicKey().getKeyID())
              + " != " + Long.toHexString(pbe.getKeyID()));
        }
      }
      if (!found) {
        throw new IllegalArgumentException("Key ID does not match the secret key");
      }

      JcePBESecretKeyDecryptorBuilder pbeKeyDecryptor = new JcePBESecretKeyDecryptorBuilder();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        pbeKeyDecryptor.setProvider("BC");
      }
      // A wrong passphrase makes this extraction throw, and the catch below wraps it as a decrypt
      // failure.
      PGPPrivateKey pgpPrivKey = cryptoKey.getPGPSecretKey().extractPrivateKey(
          pbeKeyDecryptor.build(passphrase.toCharArray()));

      JcePublicKeyDataDecryptorFactoryBuilder decryptorBuilder =
          new JcePublicKeyDataDecryptorFactoryBuilder();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        decryptorBuilder.setProvider("BC");
      }
      InputStream clear = pbe.getDataStream(decryptorBuilder.build(pgpPrivKey));
      PGPObjectFactory plainFact =
          new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());
      Object plainObj = plainFact.nextObject();

      // Unwrap compressed data before reading the literal data packet.
      if (plainObj instanceof PGPCompressedData) {
        PGPCompressedData cData = (PGPCompressedData) plainObj;
        PGPObjectFactory pgpFact =
            new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator());
        plainObj = pgpFact.nextObject();
      }

      // Only a plain literal packet is accepted; a signed message or any other packet type is
      // rejected.
      if (plainObj instanceof PGPLiteralData) {
        PGPLiteralData ld = (PGPLiteralData) plainObj;
        InputStream unc = ld.getInputStream();
        Streams.pipeAll(unc, out);
      } else if (plainObj instanceof PGPOnePassSignatureList) {
        throw new PGPException("encrypted message contains a signed message - not literal data.");
      } else {
        throw new PGPException("message is not a simple encrypted file - type unknown.");
      }
      // The check runs after the whole literal stream has been read, so verify covers all of the
      // data; a message without an integrity packet skips it.
      if (pbe.isIntegrityProtected()) {
        if (!pbe.verify()) {
          Log.w(LogUtil.getTag(), "message failed integrity check");
          throw new PGPException("message failed integrity check");
        }
      }
    } catch (Exception ex) {
      // Every failure, including a key ID that does not match, is wrapped in one RuntimeException.
      throw new RuntimeException("Failed to decrypt", ex);
    }

    return out.toByteArray();
  }

}
