/*
 * Holds an RSA key pair together with a self-signed X.509 certificate for it, and moves them
 * between memory, PEM text and a JSON map. createX509Key generates a fresh 2048-bit pair with
 * BouncyCastle's lightweight API and signs a certificate over the public key with the new private
 * key. export writes the certificate as PEM and the public key through RSAKey, and optionally the
 * private key through RSAKey's secured wrapper, which also sets resid. readKeys reverses that map,
 * using the stored resid to decode the private key. getRSAKey passes the pair on to RSAKey-based
 * code.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.service.helper.SecuredKeyWrapper;
import com.ralvadex.util.Base64;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.KeyUtil;
import org.bouncycastle.jcajce.provider.asymmetric.util.PrimeCertaintyCalculator;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class X509Key implements Cloneable {

  public static final int RSA_KEY_SIZE = 2048;
  public static String algorithm = "RSA";
  public static String signingAlgorithm = "SHA512withRSA";
  /**
   * Public exponent 65537 is used for every key that createX509Key generates.
   */
  protected static final BigInteger E = BigInteger.valueOf(65537);
  public static String country = "SG";
  public static String organisation = "Example Organisation";
  public static X500Name issuer = new X500Name("CN=issuer.example");
  /**
   * Certificate validity in days: 365 * 100 = 36500. createX509Key converts it to milliseconds.
   */
  public static int days = 365 * 100;

  /**
   * PEM armour lines, each with a trailing newline, placed around the 64-column base64 body in
   * writeX509CertToBase64PEMString.
   */
  public static String CERTIFICATE_INITIAL_TAG = "-----BEGIN CERTIFICATE-----" + "\n";
  public static String CERTIFICATE_FINAL_TAG = "-----END CERTIFICATE-----" + "\n";

  private Context ctx;
  private X509Certificate cert;
  /**
   * Identifier returned by the secured private-key wrapper during export. It is stored in the JSON
   * map so that readKeys can pass it back when decoding the private key.
   */
  private String resid;
  /**
   * These are PKCS#1 ASN.1 structures, not JCA keys. publicKey is required by export and getKeyId.
   * privateKey is optional, and isPrivate reports whether it is set.
   */
  private RSAPrivateKey privateKey;
  private RSAPublicKey publicKey;

  public X509Key() {
  }

  public X509Key(Context context) {
    this.ctx = context;
  }

  /**
   * Certificate and public key both come from the same PEM text, so the public key is taken from
   * the certificate. Each import returns null on failure instead of throwing, which can leave
   * fields null.
   */
  public X509Key(Context context, String x509cert, String b64PEMPrivateKey) {
    this.ctx = context;
    cert = importX509CertFromPEMCertificate(x509cert);
    privateKey = RSAKey.importPrivateKeyFromPEMString(b64PEMPrivateKey);
    publicKey = importPublicKeyFromPEMCertificate(x509cert);
  }

  public boolean isPrivate() {
    return privateKey != null;
  }

  /**
   * Key id is the hex SHA-256 of the DER-encoded PKCS#1 public key. Returns null when no public
   * key is set or encoding throws.
   */
  public String getKeyId() {
    try {
      if (publicKey != null) {
        return Hash.sha256().putBytes(publicKeyToBytes()).hash().asHex();
      }
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to get public key from key pair");
    }
    Log.d(LogUtil.getTag(), "getKeyId publicKey is null");
    return null;
  }

  public byte[] publicKeyToBytes() throws IOException {
    return publicKey.getEncoded();
  }

  public void createX509Key() {
    Log.d(LogUtil.getTag(), "createX509Key generateRSAKeyPair");
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    BigInteger PUBLIC_EXPONENT = E;
    // Prime-test certainty is BouncyCastle's default for a 2048-bit key.
    generator.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, new SecureRandom(), RSA_KEY_SIZE, PrimeCertaintyCalculator.getDefaultCertainty(RSA_KEY_SIZE)));

    AsymmetricCipherKeyPair nkp = generator.generateKeyPair();
    // RSAKeyPairGenerator yields RSAKeyParameters and RSAPrivateCrtKeyParameters, so both casts
    // hold.
    RSAKeyParameters pub1 = (RSAKeyParameters) nkp.getPublic();
    RSAPrivateCrtKeyParameters priv1 = (RSAPrivateCrtKeyParameters) nkp.getPrivate();

    BigInteger mod1 = pub1.getModulus();
    BigInteger pubExp1 = pub1.getExponent();
    // Both key fields are set before any certificate step. An early return below therefore leaves
    // a usable pair with cert still null, and export then returns null because it checks cert
    // first.
    publicKey = new RSAPublicKey(mod1, pubExp1);

    BigInteger modPri = priv1.getModulus();
    BigInteger pubExpPri = priv1.getPublicExponent();
    BigInteger privateExp = priv1.getExponent();
    BigInteger P = priv1.getP();
    BigInteger Q = priv1.getQ();
    BigInteger DP = priv1.getDP();
    BigInteger DQ = priv1.getDQ();
    BigInteger Qinv = priv1.getQInv();
    privateKey = new RSAPrivateKey(modPri, pubExpPri, privateExp, P, Q, DP, DQ, Qinv);

    Log.d(LogUtil.getTag(), "createX509Key generateRSAKeyPair privateKey " + privateKey);
    Log.d(LogUtil.getTag(), "createX509Key generateRSAKeyPair publicKey " + publicKey);

    // The signature identifier for SHA512withRSA, and the SHA-512 digest identifier derived from
    // it, are what BcRSAContentSignerBuilder needs.
    AlgorithmIdentifier rsaSigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signingAlgorithm);
    AlgorithmIdentifier rsaDigestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(rsaSigAlgId);
    SubjectPublicKeyInfo subPubKeyInfo;
    try {
      // Wraps the PKCS#1 public key in a SubjectPublicKeyInfo tagged rsaEncryption, which is the
      // form the certificate builder takes.
      subPubKeyInfo = SubjectPublicKeyInfo.getInstance(KeyUtil.getEncodedSubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), publicKey.toASN1Primitive()));
    } catch (Exception e) {
      Log.e(LogUtil.getTag(), "Unable to convert RSAPublicKey to subPubKeyInfo", e);
      return;
    }

    AsymmetricKeyParameter privateKeyAsymKeyParam;
    try {
      privateKeyAsymKeyParam = nkp.getPrivate();
    } catch (Exception e) {
      Log.e(LogUtil.getTag(), "Unable to convert RSAPrivateKey to privateKeyAsymKeyParam", e);
      return;
    }
    ContentSigner sigGen;
    try {
      sigGen = new BcRSAContentSignerBuilder(rsaSigAlgId, rsaDigestAlgId).build(privateKeyAsymKeyParam);
    } catch (OperatorCreationException e) {
      Log.e(LogUtil.getTag(), "Unable to build ContentSigner", e);
      return;
    }
    Date notBefore = new Date();
    // The long factor forces 64-bit arithmetic. 36500 days * 86 400 000 ms = 3 153 600 000 000 ms,
    // far beyond the int range.
    Date notAfter = new Date(notBefore.getTime() + days * (1000L * 60 * 60 * 24));
    // Random non-negative serial number of up to 64 bits.
    BigInteger serial = new BigInteger(64, new SecureRandom());
    // Self-signed certificate: the static issuer name is also used as the subject, and sigGen
    // signs with the new private key.
    X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, issuer, subPubKeyInfo);
    X509CertificateHolder certificateHolder = certGen.build(sigGen);
    try {
      // From Android P onward the default JCA provider performs the conversion. Earlier versions
      // get an explicit BouncyCastleProvider instance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        cert = new JcaX509CertificateConverter().getCertificate(certificateHolder);
      else
        cert = new JcaX509CertificateConverter().setProvider( new BouncyCastleProvider() ).getCertificate(certificateHolder);
      Log.d(LogUtil.getTag(), "cert " + cert);
    } catch (CertificateException e) {
      Log.e(LogUtil.getTag(), "Unable to gen x509cert", e);
    }
  }

  /**
   * Parses the JSON map that export writes. The cert and publicKey entries are always read.
   * privateKey is decoded only when present, using the resid read just before. Returns null when
   * key decoding throws IOException, but an unparsable certificate only leaves cert null.
   */
  public static X509Key readKeys(byte[] encodedKeyBytes) {
    X509Key x509Key = new X509Key();
    Map<String, ?> keyMap = JsonUtil.fromJson(encodedKeyBytes);
    x509Key.resid = (String) keyMap.get("resid");
    try {
      x509Key.cert = importX509CertFromPEMCertificate((String) keyMap.get("cert"));
      x509Key.publicKey = RSAKey.decodePublicKey((String) keyMap.get("publicKey"));
      if (keyMap.containsKey("privateKey")) {
        x509Key.privateKey = RSAKey.decodePrivateKey(x509Key.getResid(), (String) keyMap.get("privateKey"));
      }
      return x509Key;
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to decode RSA key from key string", e);
      return null;
    }
  }

  /**
   * Any failure is caught and returns null, so callers see null rather than the declared
   * IOException.
   */
  public static String writeX509CertToBase64PEMString(X509Certificate cert) throws IOException {
    Log.d(LogUtil.getTag(), "In writeX509CertToBase64PEMString");
    try {
      byte[] derCert = cert.getEncoded();

      Log.d(LogUtil.getTag(), "af x509Cert.getEncoded derCert " + derCert.length);
      String pemCertPre = Base64.encode(derCert);

      Log.d(LogUtil.getTag(), "pemCertPre " + pemCertPre);
      String  pemCertStr = CERTIFICATE_INITIAL_TAG;
      int count = 0;
      String line = "";
      // PEM body lines are 64 characters wide
      for(char c : pemCertPre.toCharArray()) {
        // count holds the length of the current line. For example, a 1300-character base64 body
        // gives 20 full lines of 64 plus one line of 20.
        count++;
        line = line + c;
        if(count == 64) {
          count = 0;
          pemCertStr = pemCertStr + line + "\n";
          line = "";
        }
      }
      // Flushes the last partial line. When the length is an exact multiple of 64 this is skipped,
      // so no empty line comes before the end tag.
      if(line.length() > 0) {
        pemCertStr = pemCertStr + line + "\n";
      }
      pemCertStr = pemCertStr + CERTIFICATE_FINAL_TAG;
      Log.d(LogUtil.getTag(), "pemCertStr " + pemCertStr);

      return pemCertStr;
    } catch (Exception e) {
      Log.d(LogUtil.getTag(), "Unable to convert x509 cert to PEM string");
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads only the first PEM block. Returns null when there is no block or when reading or
   * certificate parsing fails. BouncyCastle's CertificateFactory is called directly through its
   * engine method, not through the JCA lookup.
   */
  public static X509Certificate importX509CertFromPEMCertificate(String pemCertStr) {
    try (StringReader strReader = new StringReader(pemCertStr)) {
      try (PemReader reader = new PemReader(strReader)) {
        Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate reader initialized");
        PemObject pemObject = reader.readPemObject();
        if (pemObject == null) return null;
        byte[] requestBytes = pemObject.getContent();
        Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate requestBytes " + requestBytes.length);
        CertificateFactory certFactory = new CertificateFactory();
        Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate certFactory initialized");
        ByteArrayInputStream bais = new ByteArrayInputStream(requestBytes);
        Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate ByteArrayInputStream created");
        X509Certificate x509Cert =(X509Certificate) certFactory.engineGenerateCertificate(bais);
        Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate x509Cert created");
        return x509Cert;
      }
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to read pemStr into bytes", e);
    } catch (CertificateException e) {
      Log.e(LogUtil.getTag(), "Unable to convert pem bytes into x509 certificate", e);
    }
    Log.d(LogUtil.getTag(), "In importX509CertFromPEMCertificate bf return null");
    return null;
  }

  /**
   * Parses the certificate again, then unwraps its SubjectPublicKeyInfo down to the inner PKCS#1
   * RSAPublicKey sequence. Returns null if either step fails.
   */
  public static RSAPublicKey importPublicKeyFromPEMCertificate(String pemCertStr) {
    X509Certificate x509Cert = importX509CertFromPEMCertificate(pemCertStr);
    if (x509Cert == null) return null;
    try {
      SubjectPublicKeyInfo subjPubKeyInfo = SubjectPublicKeyInfo.getInstance(x509Cert.getPublicKey().getEncoded());
      ASN1Primitive pubkey = subjPubKeyInfo.parsePublicKey();
      byte[] pubKeyPKCS1Bytes = pubkey.getEncoded();
      // getContent hands back the bytes given to the PemObject, so RSAPublicKey is parsed from the
      // PKCS#1 encoding of modulus and exponent.
      PemObject pemObjPubKey = new PemObject("RSA PUBLIC KEY", pubKeyPKCS1Bytes);
      RSAPublicKey rsaPubKey = RSAPublicKey.getInstance(pemObjPubKey.getContent());
      Log.d(LogUtil.getTag(), "rsaPubKey " + rsaPubKey);
      Log.d(LogUtil.getTag(), "rsaPubKey exponent " + rsaPubKey.getPublicExponent());
      return rsaPubKey;
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to read pemStr into bytes", e);
    }
    return null;
  }

  public byte[] getEncoded(boolean withPrivate) {
    return export(withPrivate);
  }

  public byte[] export(String passphrase) {
    return export(true);
  }

  public byte[] exportPublic(String passphrase) {
    return export(false);
  }

  /**
   * Returns null unless cert and publicKey are set and, when withPrivate is true, a private key
   * exists. Otherwise it returns the JsonUtil bytes of a map with cert, resid and publicKey
   * entries, plus privateKey when withPrivate is true. readKeys reads this map back.
   */
  public byte[] export(boolean withPrivate) {
    if(cert == null) {
      Log.d(LogUtil.getTag(), "X509Key certificate is null");
      return null;
    }
    if (publicKey == null) {
      Log.d(LogUtil.getTag(), "X509Key publicKey is null");
      return null;
    }
    if (withPrivate && !isPrivate()) {
      Log.d(LogUtil.getTag(), "X509Key privateKey is null");
      return null;
    }
    try {

      Log.d(LogUtil.getTag(), "X509Key bf writeX509CertToBase64PEMString cert " + cert);
      String x509CertPEMStr = writeX509CertToBase64PEMString(cert);
      Log.d(LogUtil.getTag(), "X509Key af writeX509CertToBase64PEMString x509CertPEMStr " + x509CertPEMStr);

      String b64PEMPublicKey = RSAKey.writePublicKeyToPKCS1PemString(publicKey);
      Log.d(LogUtil.getTag(), "X509Key af writePublicKeyToPKCS1PemString b64PEMPublicKey " + b64PEMPublicKey);
      String b64PEMPrivateKey = null;
      if(withPrivate) {
        // Wrapping needs the stored Context. The returned resid replaces the current one, so the
        // exported map carries the identifier that later decoding requires.
        SecuredKeyWrapper securedKeyWrapper = RSAKey.writePrivateKeyToSecuredPemString(ctx, privateKey);
        resid = securedKeyWrapper.getResid();
        b64PEMPrivateKey = securedKeyWrapper.getEncData();
        Log.d(LogUtil.getTag(), "X509Key af writePrivateKeyToSecuredPemString b64PEMPrivateKey " + b64PEMPrivateKey);
      }
      Map<String, String> keyMap = new HashMap<>();
      keyMap.put("cert", x509CertPEMStr);
      // resid is written for public-only exports too, and may be null if it was never set or read.
      keyMap.put("resid", resid);
      keyMap.put("publicKey", b64PEMPublicKey);
      if(withPrivate) {
        keyMap.put("privateKey", b64PEMPrivateKey);
      }
      byte[] encodedKeyBytes = JsonUtil.toJson(keyMap);
      Log.d(LogUtil.getTag(), "X509Key export encodedKeyBytes " + encodedKeyBytes.length);
      return encodedKeyBytes;
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Error while converting x509 cert", e);
    }
    return null;
  }

  public X509Certificate getCert() {
    return cert;
  }

  public void setCert(X509Certificate cert) {
    Log.d(LogUtil.getTag(), "In X509Key bf setCert cert issuer " + (cert == null ? null : cert.getIssuerDN()));
    Log.d(LogUtil.getTag(), "In X509Key bf setCert cert subject " + (cert == null ? null : cert.getSubjectDN()));
    this.cert = cert;
    Log.d(LogUtil.getTag(), "In X509Key af setCert");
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

  public void setContext(Context context) {
    this.ctx = context;
  }

  /**
   * Builds a new RSAKey bound to the same Context, copying resid and the public key. The private
   * key is copied only when the flag is true.
   */
  public RSAKey getRSAKey(Boolean rsaKeyTypePrivate){
    RSAKey rsaKey = new RSAKey(ctx);
    rsaKey.setResid(resid);
    rsaKey.setPublicKey(publicKey);
    if(rsaKeyTypePrivate) {
      rsaKey.setPrivateKey(privateKey);
    }
    return rsaKey;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {

    // super.clone copies field references, so the clone shares the certificate, key objects and
    // Context with this instance. The setter calls below assign those same references again.
    X509Key x509Key = (X509Key) super.clone();

    x509Key.setCert(x509Key.getCert());
    x509Key.setResid(x509Key.getResid());
    x509Key.setPrivateKey(x509Key.getPrivateKey());
    x509Key.setPublicKey(x509Key.getPublicKey());
    x509Key.setContext(ctx);

    return x509Key;
  }
}
