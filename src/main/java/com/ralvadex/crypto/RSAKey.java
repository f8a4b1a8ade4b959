/*
 * Holds an RSA key pair as Bouncy Castle PKCS#1 ASN.1 structures, together with an optional
 * resource id and an Android Context. Keys come from createRSAKey, from a JSON map with resid,
 * publicKey and optional privateKey entries (written by export and read by readKeys), or from PEM
 * text in PKCS#1 or PKCS#8 form. export writes the public key as PKCS#1 PEM. When the private part
 * is included, export passes its PEM to ClkCertHelper and stores the returned encrypted data and
 * resource id, so the Context should be set before a private export. The key id is a SHA-256 hex
 * digest of the encoded public key.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.helper.SecuredKeyWrapper;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.PrimeCertaintyCalculator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class RSAKey implements Cloneable {

  /**
   * Bit length used by createRSAKey, which gives a 256-byte modulus.
   */
  public static final int RSA_KEY_SIZE = 2048;

  public static String algorithm = "RSA";
  private RSAPublicKey publicKey;
  private RSAPrivateKey privateKey;
  private String resid;

  /**
   * Read only by export when the private part is included, where it is passed to the secured PEM
   * writer; clone carries it over.
   */
  private Context ctx;

  /**
   * Public exponent for generated keys: 65537, which is 2^16 + 1.
   */
  protected static final BigInteger E = BigInteger.valueOf(65537L);

  public RSAKey() {
  }

  public RSAKey(Context context){
    this.ctx = context;
  }

  public RSAKey(RSAPrivateKey kp, RSAPublicKey p) {
    this.privateKey = kp;
    this.publicKey = p;
  }

  public boolean isPrivate() {
    return this.privateKey != null;
  }

  /**
   * Hashes the DER encoding of the public key with SHA-256 and returns it in hex. The result is
   * null when there is no public key or the encoding fails, so keys with equal public halves share
   * an id.
   */
  public String getKeyId() {
    if (publicKey != null) {
      try {
        return Hash.sha256().putBytes(publicKeyToBytes()).hash().asHex();
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to get public key from key pair");
      }
    }
    Log.d(LogUtil.getTag(), "getKeyId publicKey is null");
    return null;

  }

  public byte[] publicKeyToBytes() throws IOException {
    return publicKey.getEncoded();
  }

  public void createRSAKey() {

    Log.d(LogUtil.getTag(), "RSAKey generateRSAKeyPair");
    int bitLen = RSA_KEY_SIZE;

    RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
    // A fresh SecureRandom seeds generation, and prime testing uses the certainty Bouncy Castle
    // gives as the default for 2048 bits.
    kpg.init(new RSAKeyGenerationParameters(E, new SecureRandom(), bitLen,
            PrimeCertaintyCalculator.getDefaultCertainty(bitLen)));
    AsymmetricCipherKeyPair k = kpg.generateKeyPair();

    RSAKeyParameters pubKey = (RSAKeyParameters) k.getPublic();
    // The generator's private half is a CRT key, so this cast holds. All eight PKCS#1 values (n,
    // e, d, p, q, dP, dQ, qInv) are copied into the ASN.1 form.
    RSAPrivateCrtKeyParameters privKey = (RSAPrivateCrtKeyParameters) k.getPrivate();

    publicKey = new RSAPublicKey(pubKey.getModulus(), pubKey.getExponent());
    privateKey = new RSAPrivateKey(privKey.getModulus(), privKey.getPublicExponent(), privKey.getExponent(),
            privKey.getP(), privKey.getQ(), privKey.getDP(), privKey.getDQ(), privKey.getQInv());

    Log.d(LogUtil.getTag(), "RSAKey generateRSAKeyPair privateKey " + this.privateKey);
    Log.d(LogUtil.getTag(), "RSAKey generateRSAKeyPair publicKey " + this.publicKey);

  }

  /**
   * The map's privateKey entry is decoded directly as PEM. The import methods return null instead
   * of throwing when a PEM cannot be read, so such a key leaves its field null. A PEM with an
   * unsupported label throws a RuntimeException out of this method.
   */
  public static RSAKey readKeys(byte[] passedKey) {
    RSAKey rsaKey = new RSAKey();
    Map<String, Object> keyMap = JsonUtil.fromJson(passedKey);
    rsaKey.resid = (String)keyMap.get("resid");
    try {
      rsaKey.publicKey = decodePublicKey((String)keyMap.get("publicKey"));
      if (keyMap.containsKey("privateKey")) {
        String privKeyStr = (String)keyMap.get("privateKey");
        Log.d(LogUtil.getTag(), "In RSAKey, readKeys");
        rsaKey.privateKey = decodePrivateKey(rsaKey.getResid(), privKeyStr);
      }
    } catch (IOException pe) {
      Log.e(LogUtil.getTag(), "Unable to decode RSA key from key string");
      return null;
    }
    return rsaKey;

  }

  public static RSAPrivateKey decodePrivateKey(String resid, String decPrivateKeyPEM) throws IOException {
    return importPrivateKeyFromPEMString(decPrivateKeyPEM);
  }

  public static RSAPublicKey decodePublicKey(String publicKeyPEM) throws IOException {
    return importPublicKeyFromPEMString(publicKeyPEM);
  }

  public byte[] getEncoded(boolean includePrivateKey){
    Log.d(LogUtil.getTag(),"bf RSAKey getEncoded");
    return export(includePrivateKey);
  }

  /**
   * Writes the DER PKCS#1 RSAPublicKey under the "RSA PUBLIC KEY" label, which the first branch of
   * importPublicKeyFromPEMString reads back. Returns null if writing fails.
   */
  public static String writePublicKeyToPKCS1PemString(RSAPublicKey pubKey) {
    StringWriter sw = new StringWriter();
    JcaPEMWriter pemWriter = new JcaPEMWriter(sw);
    try {
      PemObject pemObject = new PemObject("RSA PUBLIC KEY", pubKey.getEncoded());
      pemWriter.writeObject(pemObject);

      pemWriter.flush();
      String serializedPEM = sw.toString();
      return serializedPEM;

    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to write public key to PEM string");
    } finally {
      try {
        pemWriter.close();
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to close pemWriter");
      }
    }
    Log.d(LogUtil.getTag(), "Return null for writePemString");
    return null;
  }

  /**
   * Same as the public writer, but with the "RSA PRIVATE KEY" label. The output is unencrypted
   * PEM, and export does not store it directly.
   */
  public static String writePrivateKeyToPKCS1PemString(RSAPrivateKey privKey) {
    StringWriter sw = new StringWriter();
    JcaPEMWriter pemWriter = new JcaPEMWriter(sw);
    try {
      PemObject pemObject = new PemObject("RSA PRIVATE KEY", privKey.getEncoded());
      pemWriter.writeObject(pemObject);

      pemWriter.flush();
      String serializedPEM = sw.toString();
      return serializedPEM;

    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to write key to PEM string");
    } finally {
      try {
        pemWriter.close();
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to close pemWriter");
      }
    }
    Log.d(LogUtil.getTag(), "Return null for writePemString");
    return null;
  }

  /**
   * The plain PEM is built first and then handed to ClkCertHelper. The wrapper it returns supplies
   * the encrypted data and resource id that export puts into the map.
   */
  public static SecuredKeyWrapper writePrivateKeyToSecuredPemString(@NotNull Context ctx, RSAPrivateKey privKey) {
    String pemStr = writePrivateKeyToPKCS1PemString(privKey);
    SecuredKeyWrapper securedKeyWrapper = ClkCertHelper.secureRSAPrivateKeyData(ctx, pemStr);
    return securedKeyWrapper;

  }

  public byte[] export() {
    return export(true);
  }

  public byte[] exportPublic() {
    return export(false);
  }

  /**
   * Returns null when there is no public key, or when the private part is requested but absent.
   * For example, export(true) on a public-only key gives null, while export(false) on the same key
   * gives the JSON bytes.
   */
  public byte[] export(boolean includePrivateKey) {
    if (publicKey == null) {
      Log.d(LogUtil.getTag(), "RSAKey publicKey is null");
      return null;
    }

    // Read as: including the private key requires isPrivate() to be true.
    if (!(!includePrivateKey || isPrivate())) {
      Log.d(LogUtil.getTag(), "RSAKey privateKey is null " + privateKey);
      return null;
    }
    String b64PrivateKey = null;
    String pubPemStr = writePublicKeyToPKCS1PemString(publicKey);
    if (includePrivateKey) {
      // The private key is stored only in its secured form, under a resource id.
      SecuredKeyWrapper securedKeyWrapper = writePrivateKeyToSecuredPemString(ctx, privateKey);
      // Each private export replaces resid with the wrapper's id, so the map and this object share
      // the latest id.
      resid = securedKeyWrapper.getResid();
      Log.d(LogUtil.getTag(), "RSAKey export resid " + resid);
      b64PrivateKey = securedKeyWrapper.getEncData();
    }
    Map<String, String> keyMap = new HashMap<String, String>();
    // The resid entry is written even for public-only exports, holding whatever resid currently
    // is, including null.
    keyMap.put("resid", resid);
    keyMap.put("publicKey", pubPemStr);

    if (includePrivateKey) {
      keyMap.put("privateKey", b64PrivateKey);
    }

    byte[] encodedKeyBytes = JsonUtil.toJson(keyMap);

    Log.d(LogUtil.getTag(), "RSAKey export encodedKeyBytes " + encodedKeyBytes.length);
    return encodedKeyBytes;

  }

  public static RSAPublicKey importPublicKeyFromPEMString(String pemPublicKeyStr) {
    StringReader sr = new StringReader(pemPublicKeyStr);
    PemObject publicKeyObject;
    try {
      publicKeyObject = new PemReader(sr).readPemObject();
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to read pemPublicKeyStr");
      e.printStackTrace();
      return null;
    }

    if (publicKeyObject == null){
      Log.e(LogUtil.getTag(), "pemPublicKeyStr is null");
      return null;
    }

    Log.d(LogUtil.getTag(), "RSAPublicKey publicKeyObject type " + publicKeyObject.getType());
    // The PKCS#1 test must come first, since "RSA PUBLIC KEY" also ends with "PUBLIC KEY". A
    // PKCS#8 block holds a SubjectPublicKeyInfo, which is reduced here to its modulus and
    // exponent.
    if (publicKeyObject.getType().endsWith("RSA PUBLIC KEY")) {
      Log.d(LogUtil.getTag(), "PKCS1");
      RSAPublicKey rsa = RSAPublicKey.getInstance(publicKeyObject.getContent());
      Log.d(LogUtil.getTag(), "RSAPublicKey rsa " + rsa);
      return rsa;
    }  else if (publicKeyObject.getType().endsWith("PUBLIC KEY")) {
      //pkcs8
      Log.d(LogUtil.getTag(), "PKCS8");
      try {
        RSAKeyParameters publicKeyParameter = (RSAKeyParameters) PublicKeyFactory.createKey(publicKeyObject.getContent());
        Log.d(LogUtil.getTag(), "RSAPublicKey publicKeyParameter.getModulus() " + publicKeyParameter.getModulus());
        Log.d(LogUtil.getTag(), "RSAPublicKey publicKeyParameter.getExponent() " + publicKeyParameter.getExponent());

        RSAPublicKey publicKey = new RSAPublicKey(publicKeyParameter.getModulus(), publicKeyParameter.getExponent());
        Log.d(LogUtil.getTag(), "RSAPublicKey publicKey " + publicKey);

        return publicKey;
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to createKey from publicKeyObject");
        e.printStackTrace();
        return null;
      }
    } else {
      // Unknown PEM labels throw, unlike read failures, which return null.
      throw new RuntimeException("Unsupported key type: " + publicKeyObject.getType());
    }


  }

  public static RSAPrivateKey importPrivateKeyFromPEMString(String pemPrivateKeyStr) {
    Log.d(LogUtil.getTag(), "In importPrivateKeyFromPEMString");
    StringReader sr = new StringReader(pemPrivateKeyStr);
    PemObject privateKeyObject;
    try {
      privateKeyObject = new PemReader(sr).readPemObject();
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to read pemPrivateKeyStr");
      e.printStackTrace();
      return null;
    }

    if (privateKeyObject == null){
      Log.e(LogUtil.getTag(), "pemPrivateKeyStr is null");
      return null;
    }

    Log.d(LogUtil.getTag(), "RSAPrivateKey privateKeyObject type " + privateKeyObject.getType());
    // Same ordering as the public import: "RSA PRIVATE KEY" is tested before the broader "PRIVATE
    // KEY" suffix.
    if (privateKeyObject.getType().endsWith("RSA PRIVATE KEY")) {
      Log.d(LogUtil.getTag(), "PKCS1");
      RSAPrivateKey rsa = RSAPrivateKey.getInstance(privateKeyObject.getContent());
      Log.d(LogUtil.getTag(), "RSAPrivateKey rsa " + rsa);
      return rsa;
    } else if (privateKeyObject.getType().endsWith("PRIVATE KEY")) {
      //pkcs8
      Log.d(LogUtil.getTag(), "PKCS8");
      try {
        // PrivateKeyFactory returns CRT parameters for an RSA PKCS#8 key. They are rebuilt into
        // the PKCS#1 structure with all CRT values kept.
        RSAPrivateCrtKeyParameters privateKeyParameter = (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(privateKeyObject.getContent());

        RSAPrivateKey privateKey = new RSAPrivateKey(privateKeyParameter.getModulus(), privateKeyParameter.getPublicExponent(),
                privateKeyParameter.getExponent(), privateKeyParameter.getP(), privateKeyParameter.getQ(),
                privateKeyParameter.getDP(), privateKeyParameter.getDQ(), privateKeyParameter.getQInv());
        Log.d(LogUtil.getTag(), "RSAPrivateKey privateKey " + privateKey);

        return privateKey;
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to createKey from privateKeyObject");
        e.printStackTrace();
        return null;
      }
    } else {
      throw new RuntimeException("Unsupported key type: " + privateKeyObject.getType());
    }


  }

  public String getResid() {
    return resid;
  }

  public void setResid(String resid) {
    this.resid = resid;
  }

  public RSAPrivateKey getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(RSAPrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public RSAPublicKey getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(RSAPublicKey publicKey) {
    this.publicKey = publicKey;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies the fields shallowly, and each setter assigns a field its own current
    // value. The copy therefore refers to the same key objects and Context as the original.
    RSAKey rsaKey = (RSAKey) super.clone();
    rsaKey.setResid(rsaKey.getResid());
    rsaKey.setPrivateKey(rsaKey.getPrivateKey());
    rsaKey.setPublicKey(rsaKey.getPublicKey());

    rsaKey.setContext(rsaKey.ctx);
    return rsaKey;
  }

  public void setContext(Context ctx){
    this.ctx = ctx;
  }
}
