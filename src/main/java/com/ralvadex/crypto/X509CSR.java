package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.security.SecureRandom;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.PrimeCertaintyCalculator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * Makes a fresh RSA key pair and a PKCS#10 certificate signing request for it, to be signed by
 * the CA. The request goes to the server as PEM (getCsr); the private key stays on the device,
 * exported encrypted with the device key the way SettingsManager.setSecure* protects data, until
 * the CA certificate arrives and decryptPrivateKey gives it back as PEM for X509Key.
 */
public class X509CSR {

  public static final String CSR_PEM_TYPE = "CERTIFICATE REQUEST";

  private Context ctx;
  private RSAPrivateKey privateKey;
  private PKCS10CertificationRequest request;

  public X509CSR(Context context) {
    this.ctx = context;
  }

  /**
   * Generates a key pair the size X509Key uses and a request signed with it (SHA512withRSA) for
   * the subject C=X509Key.country, O=X509Key.organisation, CN=user, E=user. Each call replaces the
   * previous key pair and request.
   *
   * @param user the user's e-mail address
   */
  public void createCSR(String user) throws IOException, OperatorCreationException {
    Log.d(LogUtil.getTag(), "createCSR generateRSAKeyPair");
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    generator.init(new RSAKeyGenerationParameters(X509Key.E, new SecureRandom(), X509Key.RSA_KEY_SIZE,
            PrimeCertaintyCalculator.getDefaultCertainty(X509Key.RSA_KEY_SIZE)));
    AsymmetricCipherKeyPair kp = generator.generateKeyPair();
    RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) kp.getPrivate();

    X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(BCStyle.C, X509Key.country)
            .addRDN(BCStyle.O, X509Key.organisation)
            .addRDN(BCStyle.CN, user)
            .addRDN(BCStyle.EmailAddress, user)
            .build();
    SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(kp.getPublic());

    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(X509Key.signingAlgorithm);
    AlgorithmIdentifier digestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digestAlgId).build(priv);

    request = new PKCS10CertificationRequestBuilder(subject, subPubKeyInfo).build(signer);
    // The CRT values are kept so the private key encodes as a full PKCS#1 RSAPrivateKey.
    privateKey = new RSAPrivateKey(priv.getModulus(), priv.getPublicExponent(), priv.getExponent(),
            priv.getP(), priv.getQ(), priv.getDP(), priv.getDQ(), priv.getQInv());
    Log.d(LogUtil.getTag(), "createCSR subject " + subject);
  }

  /**
   * The request as PEM ("-----BEGIN CERTIFICATE REQUEST-----"), or null before createCSR or when
   * it cannot be written.
   */
  public String getCsr() {
    if (request == null) {
      Log.d(LogUtil.getTag(), "X509CSR request is null");
      return null;
    }
    StringWriter sw = new StringWriter();
    JcaPEMWriter pemWriter = new JcaPEMWriter(sw);
    try {
      pemWriter.writeObject(new PemObject(CSR_PEM_TYPE, request.getEncoded()));
      pemWriter.flush();
      return sw.toString();
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "Unable to write CSR to PEM string", e);
    } finally {
      try {
        pemWriter.close();
      } catch (IOException e) {
        Log.e(LogUtil.getTag(), "Unable to close pemWriter");
      }
    }
    return null;
  }

  /**
   * The private key as PKCS#1 PEM, encrypted with CryptoUtil's device key and Base64 encoded.
   * Only decryptPrivateKey on the same device reverses it. Returns null before createCSR or when
   * encryption fails.
   */
  public String exportPrivateKey() {
    if (privateKey == null) {
      Log.d(LogUtil.getTag(), "X509CSR privateKey is null");
      return null;
    }
    byte[] encrypted = CryptoUtil.encryptUtf8(ctx, RSAKey.writePrivateKeyToPKCS1PemString(privateKey));
    if (TextUtil.isEmpty(encrypted)) {
      Log.w(LogUtil.getTag(), "Unable to encrypt private key.");
      return null;
    }
    return TextUtil.asBase64(encrypted);
  }

  /**
   * Reverses exportPrivateKey: the PKCS#1 PEM of the private key, or null for empty input or when
   * it cannot be decrypted.
   */
  public static String decryptPrivateKey(Context context, String securedPrivateKey) {
    if (TextUtil.isEmpty(securedPrivateKey)) {
      return null;
    }
    return CryptoUtil.decryptAsUtf8(context, TextUtil.fromBase64(securedPrivateKey));
  }
}
