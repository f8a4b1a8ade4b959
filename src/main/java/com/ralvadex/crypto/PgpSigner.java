/*
 * Produces and checks PGP one-pass signed messages over a byte payload held in memory. getResult
 * reads the inherited data buffer and, depending on forSigning, runs signBytes with the inherited
 * passphrase or verifyBytes, then writes the returned bytes to outputStream. A signed message is a
 * compressed packet holding a one-pass signature header, the literal data and the final signature;
 * verifyBytes reads them in that order and returns the payload only when the signature matches the
 * loaded key. withKey must be called first, since both paths check the loaded key's type.
 */
package com.ralvadex.crypto;

import android.os.Build;
import android.util.Log;

import com.ralvadex.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * Sign or verify bytes with a CryptoKey.
 * The type of CryptoKeyType should be either one of PGP Public/Secret key types.
 * When verifying, any of Public/Secret key can be used.
 * When signing, only Secret key can be used.
 */
public class PgpSigner extends Signer {
  /**
   * Affects only signing output; verification accepts either form through
   * PGPUtil.getDecoderStream.
   */
  private boolean enable_armor = false;

  // zip=ZIP, none = no compression.
  private int compression = PGPCompressedData.ZIP;
  /**
   * Hash used when signing; verification takes the hash algorithm from the one-pass header
   * instead.
   */
  private int hash =  PGPUtil.SHA256;
  /**
   * Name stored in the literal packet; verifyBytes does not check it.
   */
  private String fileName = "ralvadex_data";

  public PgpSigner() {
    super();
  }

  public PgpSigner get() {
    return new PgpSigner();
  }

  // Returns true if the key can verify signatures, i.e. it's a PGP public or secret key.
  public boolean goodForVerification() {
    return cryptoKey != null &&
        (cryptoKey.getKeyType() == CryptoKeyType.PGP_PUBLIC
            || cryptoKey.getKeyType() == CryptoKeyType.PGP_SECRET);
  }
  /**
   * Signing needs the private key, so only PGP_SECRET keys qualify.
   */
  public boolean goodForSigning() {
    return cryptoKey != null &&
        (cryptoKey.getKeyType() == CryptoKeyType.PGP_SECRET);
  }
  /**
   * Unlike PgpCipher.withKey, a wrong key type is thrown here rather than logged.
   */
  @Override
  public PgpSigner withKey(CryptoKey k) {
    if (k.getKeyType() == CryptoKeyType.PGP_PUBLIC ||
        k.getKeyType() == CryptoKeyType.PGP_SECRET) {
      cryptoKey = k;
    } else {
      throw new SignerException("Incorrect cryptoKey type.");
    }
    return this;
  }

  /**
   * SignerException passes through as is, a write failure becomes a SignerException, and the
   * IllegalArgumentException from the input checks propagates unwrapped.
   */
  @Override
  protected void getResult() throws SignerException {
    try {
      byte[] input = data.toByteArray();
      byte[] result = forSigning ? signBytes(input, passphrase) : verifyBytes(input);
      outputStream.write(result);
    } catch (SignerException ex) {
      Log.w(LogUtil.getTag(), "Failed to process, SignerException: ", ex);
      throw ex;
    } catch (IOException ex) {
      Log.w(LogUtil.getTag(), "Failed to process, IOException: ", ex);
      throw new SignerException("Unable to write result.", ex);
    }
  }

  /**
   * Requires non-empty input, a non-null passphrase and a loaded secret key.
   */
  public byte[] signBytes(byte[] input, String passphrase) throws SignerException {
    if (input == null || passphrase == null || input.length == 0) {
      throw new IllegalArgumentException("No input to sign.");
    }
    if (!goodForSigning()) {
      throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
    }

    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    try {
      OutputStream out = enable_armor ? new ArmoredOutputStream(byteOut) : byteOut;

      PGPSecretKey pgpSecKey = cryptoKey.getPGPSecretKey();
      JcePBESecretKeyDecryptorBuilder secKeyDecryptor = new JcePBESecretKeyDecryptorBuilder();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        secKeyDecryptor.setProvider("BC");
      }
      // Unlocks the private key; a wrong passphrase throws here and is reported as Unable to sign.
      PGPPrivateKey pgpPrivKey = pgpSecKey.extractPrivateKey(
          secKeyDecryptor.build(passphrase.toCharArray()));

      PGPPublicKey publicKey = pgpSecKey.getPublicKey();

      JcaPGPContentSignerBuilder contentSignerBuilder =
          new JcaPGPContentSignerBuilder(pgpSecKey.getPublicKey().getAlgorithm(), hash);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        contentSignerBuilder.setProvider("BC");
      }
      PGPSignatureGenerator sGen = new PGPSignatureGenerator(contentSignerBuilder);
      sGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

      // The key's first user ID goes into the hashed subpackets; a key with no user ID cannot
      // sign.
      Iterator it = publicKey.getUserIDs();
      if (it.hasNext()) {
        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
        spGen.setSignerUserID(false, (String)it.next());
        sGen.setHashedSubpackets(spGen.generate());
      } else {
        throw new SignerException("No user ID.");
      }

      PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(compression);

      // Packets go into the compressed stream in the order one-pass header, literal data,
      // signature, which is the order verifyBytes reads.
      BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(out));

      sGen.generateOnePassVersion(false).encode(bOut);

      PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
      OutputStream lOut = lGen.open(bOut, PGPLiteralData.BINARY, fileName, input.length, new Date());
      lOut.write(input);
      // The same bytes feed the literal packet and the signature hash, so the signature covers
      // exactly the payload.
      sGen.update(input);

      // Ends the literal packet so the signature packet follows it.
      lGen.close();

      sGen.generate().encode(bOut);

      // Closing the compressor flushes all packets, and closing out writes the armor trailer when
      // armor is on.
      cGen.close();
      out.close();
      return byteOut.toByteArray();
    } catch (Exception ex) {
      throw new SignerException("Unable to sign.", ex);
    }
  }

  /**
   * Returns the payload only if the first signature verifies against the loaded key's public key
   * and its key ID matches that key.
   */
  public byte[] verifyBytes(byte[] input) throws SignerException {
    Log.d(LogUtil.getTag(), "In verifyBytes");
    if (input == null || input.length == 0) {
      throw new IllegalArgumentException("No input to verify.");
    }
    if (!goodForVerification()) {
      throw new IllegalArgumentException("Key is not loaded or of incorrect type.");
    }
    ByteArrayOutputStream ret = new ByteArrayOutputStream();
    try {
      ByteArrayInputStream bIn = new ByteArrayInputStream(input);
      InputStream in = PGPUtil.getDecoderStream(bIn);
      PGPObjectFactory pgpFact;

      Log.d(LogUtil.getTag(), "In verifyBytes bf obtain compressed data");

      // Accepts the payload compressed, as signBytes writes it, or uncompressed; either way the
      // first one-pass header is taken and pgpFact is left positioned at the literal packet.
      Object o = (pgpFact = new PGPObjectFactory(in, new BcKeyFingerprintCalculator())).nextObject();
      PGPOnePassSignature ops = null;
      if (o instanceof PGPCompressedData) {
        Log.d(LogUtil.getTag(), "In verifyBytes cast to PGPCompressedData");
        PGPCompressedData c1 = (PGPCompressedData) o;
        pgpFact = new PGPObjectFactory(c1.getDataStream(), new BcKeyFingerprintCalculator());
        ops = ((PGPOnePassSignatureList) pgpFact.nextObject()).get(0);
      } else if (o instanceof PGPOnePassSignatureList) {
        Log.d(LogUtil.getTag(), "In verifyBytes cast to PGPOnePassSignatureList");
        ops = ((PGPOnePassSignatureList) o).get(0);
      }

      PGPPublicKey key = cryptoKey.getPGPPublicKey();

      Log.d(LogUtil.getTag(), "In verifyBytes af getPGPPublicKey");

      // Key IDs are compared before any hashing, so a message signed by another key fails before
      // its data is read.
      if (ops.getKeyID() != key.getKeyID()) {
        throw new SignerException("Key IDs mismatch: " + ops.getKeyID() + " <> " + key.getKeyID());
      }

      Log.d(LogUtil.getTag(), "In verifyBytes bf get PGPLiteralData");

      PGPLiteralData ld = (PGPLiteralData) pgpFact.nextObject();
      InputStream unc = ld.getInputStream();
      int ch;

      Log.d(LogUtil.getTag(), "In verifyBytes bf JcaPGPContentVerifierBuilderProvider");

      JcaPGPContentVerifierBuilderProvider verifierBuilderProvider = new JcaPGPContentVerifierBuilderProvider();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        verifierBuilderProvider.setProvider("BC");
      }

      ops.init(verifierBuilderProvider, key);

      // Each byte is hashed and copied into the result in the same pass, so the payload is read
      // only once.
      while ((ch = unc.read()) >= 0) {
        ops.update((byte) ch);
        ret.write(ch);
      }

      Log.d(LogUtil.getTag(), "In verifyBytes bf PGPSignatureList");

      // The signature list follows the literal data; only its first signature is checked against
      // the one-pass header.
      PGPSignatureList p3 = (PGPSignatureList) pgpFact.nextObject();
      PGPSignature firstSig = p3.get(0);

      if (!ops.verify(firstSig)) {
        throw new SignerException("Signature verification failed.");
      }
    } catch (SignerException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignerException(ex);
    }
    return ret.toByteArray();
  }

}
