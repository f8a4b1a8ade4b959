/*
 * Holds a cryptographic key of the kind named by keyType (PGP, X.509, RSA, Diffie-Hellman, AES or
 * raw hash bytes) and converts it to and from the bytes carried by the JSON property encodedKey.
 * getEncodedKey and setEncodedKey switch on keyType to pick the field and the codec: Bouncy Castle
 * key rings for PGP, JSON maps for RSA, X.509 and Diffie-Hellman, and raw bytes otherwise. The
 * typed setters set keyType and derive id from the key, either from its own key ID or from a hex
 * digest of its bytes. If encodedKey arrives before keyType is known, the bytes wait in tmpKey
 * until setKeyType replays them.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.data.DataObject;
import com.ralvadex.data.DataObjectType;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * Contains keys for either asymmetric or symmetric encryption.  Asymmetric keys
 * can either be public or private (public vs secret in pgp).
 *
 */
@JsonIgnoreProperties({"data", "symmetricKey", "pgpSecretKey", "pgpPublicKey", "x509Key", "rsaKey",
        "hashKey", "dhKey", "passphrase", "tmpKey"})
@JsonPropertyOrder({"type", "id", "keyType", "encodedKey"})
public class CryptoKey extends DataObject {
  // Selects which of the key fields below getEncodedKey and setEncodedKey use; it stays null until
  // setKeyType or a typed setter assigns it.
  protected CryptoKeyType keyType = null;
  protected SecretKey symmetricKey = null;
  protected PGPSecretKey pgpSecretKey = null;
  protected PGPPublicKey pgpPublicKey = null;
  protected byte[] hashKey = null;
  protected DHKeyInfo dhKey = null;
  protected X509Key x509Key = null;
  protected RSAKey rsaKey = null;
  // Held only in memory: the class-level ignore list keeps this, tmpKey and the raw key fields out
  // of JSON, so the key travels only as encodedKey.
  protected String passphrase = null;

  /** Holder to keep key if key type is unknown at the time. */
  private byte[] tmpKey = null;

  public CryptoKey() {
    this.type = DataObjectType.KEY;
  }

  public CryptoKey(Context ctx) {
    this.type = DataObjectType.KEY;
  }

  // Returns the bytes of the key for the keyType in force, or null when keyType is unset or the
  // matching field is null. PGP keys use Bouncy Castle's own encoding, symmetric keys their
  // encoded bytes, and hash keys the stored array itself. RSA and X.509 keys use whatever their
  // classes return for the public-only or private form.
  public byte[] getEncodedKey() {
    Log.d(LogUtil.getTag(), "getEncodedKey keyType: " + keyType);
    if (keyType == null) {
      return null;
    }
    byte[] key = null;
    try {
      switch (keyType) {
        case SYMMETRIC:
          if (symmetricKey != null) {
            key = symmetricKey.getEncoded();
          }
          break;
        case HASH:
          key = hashKey;
          break;
        case PGP_PUBLIC:
          Log.d(LogUtil.getTag(), "getEncodedKey bf getEncoded PGP PUBLIC");
          if (pgpPublicKey != null) {
            key = pgpPublicKey.getEncoded();
            Log.d(LogUtil.getTag(), "getEncodedKey af getEncoded key " + key.length);
          }
          break;
        case PGP_SECRET:
          Log.d(LogUtil.getTag(), "getEncodedKey bf getEncoded PGP SECRET");
          if (pgpSecretKey != null) {
            key = pgpSecretKey.getEncoded();
            Log.d(LogUtil.getTag(), "getEncodedKey af getEncoded key " + key.length);
          }
          break;
        case DH_PRIVATE:
        case DH_PUBLIC:
          if (dhKey != null) {
            // A Diffie-Hellman key is encoded as the JSON of its DHKeyInfo, the same call whose
            // output setIdByHash hashes when the key is set.
            key = JsonUtil.toJson(dhKey);
            break;
          }
          // This throw is caught just below, as is the one under default for types such as PUBLIC
          // and SECRET, so the caller gets null rather than an exception.
          throw new IllegalArgumentException("CryptoKeyType not serializable? FIX IT.");
        case X509_PUBLIC:
          if (x509Key != null) {
            Log.d(LogUtil.getTag(), "getEncodedKey bf getEncoded X509 PUBLIC");
            // false asks for the public-only encoding; X509_PRIVATE below passes true, and the two
            // RSA cases follow the same pattern.
            key = x509Key.getEncoded(false);
            Log.d(LogUtil.getTag(), "getEncodedKey af getEncoded X509 PUBLIC " + key);
          }
          break;
        case X509_PRIVATE:
          Log.d(LogUtil.getTag(), "getEncodedKey bf getEncoded X509 PRIVATE");
          if (x509Key != null) {
            key = x509Key.getEncoded(true);
            Log.d(LogUtil.getTag(), "getEncodedKey af getEncoded key " + key.length);
          }
          break;
        case RSA_PUBLIC:
          if (rsaKey != null) {
            key = rsaKey.getEncoded(false);
          }
          break;
        case RSA_PRIVATE:
          if (rsaKey != null) {
            key = rsaKey.getEncoded(true);
          }
          break;
        default:
          throw new IllegalArgumentException("CryptoKeyType not serializable? FIX IT.");
      }
    } catch (Exception exception) {
      // Every failure in the switch ends here and falls through to the null return.
      Log.e(LogUtil.getTag(), "Unable to get encoded key. ", exception);
    }
    if (key == null) {
      Log.d(LogUtil.getTag(), "getEncodedKey return null key");
      return null;
    } else {
      return key;
    }
  }

  // Rebuilds the key from bytes produced by getEncodedKey, choosing the parser by keyType. Each
  // branch goes through a typed setter, so keyType and id are set again from the parsed key. Parse
  // failures are logged and swallowed, and the previous key fields stay as they were.
  public void setEncodedKey(byte[] data) {
    Log.d(LogUtil.getTag(), "setEncodedKey keyType: " + keyType);
    Log.d(LogUtil.getTag(), "setEncodedKey data: " + data);
    // Only arrays of two or more bytes are parsed; null, empty or one-byte input takes the else
    // branch and clears the key fields.
    if (data != null && data.length > 1) {
      if (keyType == null) {
        // keyType is not known yet, so the bytes are parked here; setKeyType feeds them back
        // through this method once it is.
        tmpKey = data;
        return;
      }
      try {
        if (keyType == CryptoKeyType.PGP_PUBLIC) {
          setPGPPublicKey(readPGPPublicKey(new ByteArrayInputStream(data)));
          Log.d(LogUtil.getTag(), "setEncodedKey af key PGP PUBLIC "
              + getPGPPublicKey().getKeyID());
        } else if (keyType == CryptoKeyType.PGP_SECRET) {
          setPGPSecretKey(readPGPSecretKey(new ByteArrayInputStream(data)));
          Log.d(LogUtil.getTag(), "setEncodedKey af key PGP SECRET "
              + getPGPSecretKey().getKeyID());
        } else if (keyType == CryptoKeyType.X509_PUBLIC) {
          setX509Key(readX509Key(data, false), false);
        } else if (keyType == CryptoKeyType.X509_PRIVATE) {
          setX509Key(readX509Key(data, true), true);
        } else if (keyType == CryptoKeyType.RSA_PUBLIC) {
          setRSAKey(readRSAKey(data, false), false);
          Log.d(LogUtil.getTag(), "setEncodedKey af key RSA PUBLIC "
              + getRSAKey(false).getKeyId());
        } else if (keyType == CryptoKeyType.RSA_PRIVATE) {
          setRSAKey(readRSAKey(data, true), true);
          Log.d(LogUtil.getTag(), "setEncodedKey af key RSA PRIVATE "
              + getRSAKey(true).getKeyId());
        } else if (keyType == CryptoKeyType.HASH) {
          setHashKey(data);
        } else if (keyType == CryptoKeyType.SYMMETRIC) {
          // The raw bytes become an AES key spec without a length check here; for example, 32
          // bytes give a 256-bit key.
          setSymmetricKey(new SecretKeySpec(data, "AES"));
        } else if (keyType == CryptoKeyType.DH_PUBLIC || keyType == CryptoKeyType.DH_PRIVATE) {
          setDiffieHellmanKey(data);
        } else {
          throw new IllegalArgumentException("CryptoKeyType with unknown type? FIX IT.");
        }
      } catch (Exception exception) {
        Log.e(LogUtil.getTag(), "Unable to set encoded key. ", exception);
      }
    } else {
      // Clears the PGP, X.509, RSA, symmetric and hash fields; keyType, id and dhKey keep their
      // values.
      pgpPublicKey = null;
      pgpSecretKey = null;
      x509Key = null;
      rsaKey = null;
      symmetricKey = null;
      hashKey = null;
    }
  }

  /**
   * Opens a key ring collection and loads the first key of the first key ring,
   * which must be suitable for signature generation.
   *
   * @param in input stream to read the secret key ring collection from.
   * @return A secret key.
   * @throws IOException on a problem with using the input stream.
   * @throws IllegalArgumentException if no usable signing key is found in the stream.
   */
  @JsonIgnore
  public static PGPSecretKey readPGPSecretKey(InputStream in) throws IOException {
    // getDecoderStream accepts either ASCII-armored or binary input. Any exception inside this
    // block is rethrown as the same IllegalArgumentException, including the signing-key check and
    // an empty collection, so the message does not say which step failed.
    try {
      PGPSecretKeyRingCollection pgpSec
          = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in),
          new BcKeyFingerprintCalculator());

      // Only the first ring and its first key are examined; later rings or subkeys are ignored,
      // even if the first key fails the check.
      PGPSecretKeyRing keyRing = (PGPSecretKeyRing) pgpSec.getKeyRings().next();
      PGPSecretKey key = (PGPSecretKey) keyRing.getSecretKeys().next();

      if (!key.isSigningKey()) {
        throw new IllegalArgumentException("The key is not a secret key.");
      }
      return key;
    } catch (Exception pgpe) {
      throw new IllegalArgumentException("Cannot find secret key in the input stream.");
    }
  }

  /**
   * Opens a key ring collection and loads the first key of the first key ring,
   * which must be suitable for encryption.
   *
   * @param in input stream to open key ring file from.
   * @return A public key.
   * @throws IOException on a problem with using the input stream.
   * @throws IllegalArgumentException if no usable encryption key is found in the stream.
   */
  @JsonIgnore
  public static PGPPublicKey readPGPPublicKey(InputStream in) throws IOException {
    try {
      // Decodes the same way as readPGPSecretKey, but the first key must pass isEncryptionKey. On
      // failure the stack trace is printed before the exception is replaced.
      PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());

      PGPPublicKeyRing keyRing = (PGPPublicKeyRing) pgpPub.getKeyRings().next();
      PGPPublicKey key = (PGPPublicKey) keyRing.getPublicKeys().next();

      if (!key.isEncryptionKey()) {
        throw new IllegalArgumentException("The key is not a public key.");
      }
      return key;
    } catch (Exception pgpe) {
      pgpe.printStackTrace();
      throw new IllegalArgumentException("Cannot find public key in the input stream.");
    }
  }

  @JsonIgnore
  public RSAKey readRSAKey(byte[] data, boolean isPrivateKey) throws IOException {
    Log.d(LogUtil.getTag(), "In readRSAKey data " + data);
    // Expects the encoded key to be a JSON object with string fields resid and publicKey, plus
    // privateKey when isPrivateKey is true; other fields are ignored.
    Map<String, Object> rsaKeyMap = JsonUtil.fromJson(data);

    RSAKey rsaKey = new RSAKey();
    rsaKey.setResid((String) rsaKeyMap.get("resid"));
    rsaKey.setPublicKey(RSAKey.decodePublicKey((String) rsaKeyMap.get("publicKey")));

    if (isPrivateKey) {
      String privateKeyStr = (String) rsaKeyMap.get("privateKey");
      // The private key is decoded together with the resid stored two steps above.
      rsaKey.setPrivateKey(RSAKey.decodePrivateKey(rsaKey.getResid(), privateKeyStr));
    }

    return rsaKey;
  }

  @JsonIgnore
  public X509Key readX509Key(byte[] data, boolean isPrivateKey) throws IOException {
    Log.d(LogUtil.getTag(), "In readX509Key data " + data);
    Map<String, Object> x509KeyMap = JsonUtil.fromJson(data);
    Log.d(LogUtil.getTag(), "In readX509Key x509KeyMap keys " + x509KeyMap.keySet());

    X509Key x509Key = new X509Key();
    x509Key.setResid((String) x509KeyMap.get("resid"));
    Log.d(LogUtil.getTag(), "In readX509Key resid " + x509Key.getResid());

    String certStr = (String) x509KeyMap.get("cert");
    Log.d(LogUtil.getTag(), "In readX509Key certStr " + certStr);
    // Windows line endings are turned into plain newlines before the PEM text is imported.
    certStr = certStr.replaceAll("(\r\n)", "\n");
    Log.d(LogUtil.getTag(), "In readX509Key cleanedCertStr " + certStr);

    X509Certificate x509Cert = X509Key.importX509CertFromPEMCertificate(certStr);
    Log.d(LogUtil.getTag(), "In readX509Key x509Cert issuer " + (x509Cert == null ? null : x509Cert.getIssuerDN()));
    Log.d(LogUtil.getTag(), "In readX509Key x509Cert subject " + (x509Cert == null ? null : x509Cert.getSubjectDN()));
    x509Key.setCert(x509Cert);
    Log.d(LogUtil.getTag(), "In readX509Key after setCert cert");

    // The X.509 form carries a separate publicKey field, which is decoded with RSAKey's decoder
    // just as for RSA keys.
    x509Key.setPublicKey(RSAKey.decodePublicKey((String) x509KeyMap.get("publicKey")));
    Log.d(LogUtil.getTag(), "In readX509Key pubKey " + x509Key.getPublicKey());

    if (isPrivateKey) {
      String privateKeyStr = (String) x509KeyMap.get("privateKey");
      x509Key.setPrivateKey(RSAKey.decodePrivateKey(x509Key.getResid(), privateKeyStr));
    }

    return x509Key;
  }

  public CryptoKeyType getKeyType() {
    return keyType;
  }

  public void setKeyType(CryptoKeyType keyType) {
    // Only the first non-null type is taken and later calls are ignored, although the typed
    // setters still overwrite keyType directly.
    if (this.keyType == null && keyType != null) {
      this.keyType = keyType;
      if (tmpKey != null) {
        // Replays bytes that setEncodedKey parked before the type was known; tmpKey is cleared
        // afterwards so they are used only once.
        setEncodedKey(tmpKey);
        tmpKey = null;
      }
    }
  }

  @JsonIgnore
  public SecretKey getSymmetricKey() {
    return symmetricKey;
  }

  @JsonIgnore
  public void setSymmetricKey(SecretKey symmetricKey) {
    // Ignores a null key, or one whose encoding is null or empty, and leaves the previous state
    // untouched.
    if (symmetricKey != null && symmetricKey.getEncoded() != null
        && symmetricKey.getEncoded().length > 0) {
      this.symmetricKey = symmetricKey;
      this.keyType = CryptoKeyType.SYMMETRIC;
      setIdByHash(symmetricKey.getEncoded());
    }
  }

  @JsonIgnore
  public PGPSecretKey getPGPSecretKey() {
    return pgpSecretKey;
  }

  @JsonIgnore
  public void setPGPSecretKey(PGPSecretKey pgpSecretKey) {
    if (pgpSecretKey != null) {
      this.pgpSecretKey = pgpSecretKey;
      // The public half is taken from the secret key as well, so getPGPPublicKey also works for a
      // PGP_SECRET key.
      this.pgpPublicKey = pgpSecretKey.getPublicKey();
      this.keyType = CryptoKeyType.PGP_SECRET;
      // The id is the 64-bit key ID in lowercase hex without leading zeros; for example,
      // 0x00ABCDEF12345678 gives abcdef12345678.
      this.id = Long.toHexString(pgpSecretKey.getKeyID()).toLowerCase(Locale.getDefault());
    }
  }

  @JsonIgnore
  public PGPPublicKey getPGPPublicKey() {
    return pgpPublicKey;
  }

  @JsonIgnore
  public void setPGPPublicKey(PGPPublicKey pgpPublicKey) {
    if (pgpPublicKey != null) {
      this.pgpPublicKey = pgpPublicKey;
      this.keyType = CryptoKeyType.PGP_PUBLIC;
      this.id = Long.toHexString(pgpPublicKey.getKeyID()).toLowerCase(Locale.getDefault());
    }
  }

  @JsonIgnore
  public RSAKey getRSAKey(boolean isPrivateKey) {
    if (isPrivateKey) {
      Log.d(LogUtil.getTag(), "getRSAKey privateKey rsaKey " + rsaKey);
      return rsaKey;
    } else {
      try {
        Log.d(LogUtil.getTag(), "getRSAKey publicKey rsaKey " + rsaKey);
        // Works on a clone, so stripping resid and the private key leaves the stored key intact.
        RSAKey rsaPublicKey = (RSAKey) rsaKey.clone();
        return removeRSAPrivateContent(rsaPublicKey);
      }
      catch(CloneNotSupportedException e) {
        Log.e(LogUtil.getTag(), "Unable to clone rsakey to get RSA public key");
        return null;
      }
    }
  }


  @JsonIgnore
  public void setRSAKey(RSAKey rsaKey, Boolean isPrivate) {
    Log.d(LogUtil.getTag(), "setRSAKey rsaKey " + rsaKey);
    if (rsaKey != null) {
      Log.d(LogUtil.getTag(), "setRSAKey isPrivateKey " + isPrivate);
      // A null flag stores the key as given and leaves keyType and id unchanged.
      if (isPrivate == null) {
        this.rsaKey = rsaKey;
        return;
      } else if (isPrivate) {
        this.keyType = CryptoKeyType.RSA_PRIVATE;
        this.rsaKey = rsaKey;
      } else {
        this.keyType = CryptoKeyType.RSA_PUBLIC;
        // Strips resid and the private key from the caller's own object before storing it.
        this.rsaKey = removeRSAPrivateContent(rsaKey);
      }
      Log.d(LogUtil.getTag(), "setRSAKey getKeyId " + rsaKey.getKeyId());
      this.id = rsaKey.getKeyId().toLowerCase(Locale.getDefault());
    }
  }

  @JsonIgnore
  public X509Key getX509Key(boolean isPrivateKey) {
    if (isPrivateKey) {
      return x509Key;
    } else {
      try {
        Log.d(LogUtil.getTag(), "getRSAKey publicKey rsaKey " + rsaKey);
        // As in getRSAKey, the clone is stripped so the stored X.509 key keeps its private part.
        X509Key x509PublicKey = (X509Key) x509Key.clone();
        return removeX509PrivateContent(x509PublicKey);
      }
      catch(CloneNotSupportedException e) {
        Log.e(LogUtil.getTag(), "Unable to clone rsakey to get RSA public key");
        return null;
      }
    }
  }


  @JsonIgnore
  public void setX509Key(X509Key x509Key, Boolean isPrivate) {
    Log.d(LogUtil.getTag(), "setX509Key x509Key " + x509Key);
    if (x509Key != null) {
      // Handles the flag the same way as setRSAKey: null stores the key without touching keyType
      // or id, and false strips the passed object in place.
      if (isPrivate == null) {
        this.x509Key = x509Key;
        return;
      } else if (isPrivate) {
        this.keyType = CryptoKeyType.X509_PRIVATE;
        this.x509Key = x509Key;
      } else {
        this.keyType = CryptoKeyType.X509_PUBLIC;
        this.x509Key = removeX509PrivateContent(x509Key);
      }
      Log.d(LogUtil.getTag(), "setX509Key getKeyId " + x509Key.getKeyId());
      this.id = x509Key.getKeyId().toLowerCase(Locale.getDefault());
    }
  }

  @JsonIgnore
  public byte[] getHashKey() {
    return hashKey;
  }

  @JsonIgnore
  public void setHashKey(byte[] hash) {
    // A null or empty array is ignored; otherwise the array itself is stored and becomes the id
    // source.
    if (hash != null && hash.length != 0) {
      this.hashKey = hash;
      this.keyType = CryptoKeyType.HASH;
      setIdByHash(hash);
    }
  }

  @JsonIgnore
  protected void setIdByHash(byte[] material) {
    if (material != null && material.length > 0) {
      // The id is the hex string of the Hash.sha256() digest of the material, lowercased.
      id = Hash.sha256()
          .putBytes(material)
          .hash()
          .asHex().toLowerCase(Locale.getDefault());
      if (TextUtil.isEmpty(id)) {
        // If the digest step yields an empty string, the id falls back to the fixed prefix
        // followed by the hex of Arrays.hashCode; for example, a hashCode of 255 gives ffffffffff.
        id = "ffffffff" + Integer.toHexString(Arrays.hashCode(material)).toLowerCase(Locale.getDefault());
      }
    }
  }

  @JsonIgnore
  public void setDiffieHellmanKey(byte[] dhKey) {
    if (dhKey != null && dhKey.length > 0) {
      // Parses the bytes as JSON into a DHKeyInfo and hands it to the validating overload; a null
      // or empty array does nothing.
      DHKeyInfo keyInfo = JsonUtil.fromJson(DHKeyInfo.class, dhKey);
      setDiffieHellmanKey(keyInfo);
    }
  }

  @JsonIgnore
  public void setDiffieHellmanKey(DHKeyInfo dhKey) {
    // A usable key needs p, g and at least one of x or y; anything else is rejected, and the
    // current key is left as it was.
    if (dhKey == null
         || dhKey.p == null
         || dhKey.g == null
         || (dhKey.x == null && dhKey.y == null)) {
      throw new IllegalArgumentException("Invalid Diffie-Hellman key.");
    }
    this.dhKey = dhKey;
    // Having x marks the key as private, while a key with only y is public.
    if (dhKey.x != null) {
      this.keyType = CryptoKeyType.DH_PRIVATE;
    } else {
      this.keyType = CryptoKeyType.DH_PUBLIC;
    }
    setIdByHash(JsonUtil.toJson(dhKey));
  }

  @JsonIgnore
  public RSAKey removeRSAPrivateContent(RSAKey rk) {
    // Mutates and returns the same object, so callers that need the original intact pass a clone,
    // as getRSAKey does.
    rk.setResid(null);
    rk.setPrivateKey(null);
    return rk;
  }

  @JsonIgnore
  public X509Key removeX509PrivateContent(X509Key xk) {
    xk.setResid(null);
    xk.setPrivateKey(null);

    return xk;
  }

  @JsonIgnore
  public void setRSAKeyContext(Context context) {
    // Only a private RSA key receives the context; for other types the call does nothing, and
    // setX509KeyContext below behaves the same way for X.509.
    if (keyType == CryptoKeyType.RSA_PRIVATE) {
      rsaKey.setContext(context);
    }
  }
  
  @JsonIgnore
  public void setX509KeyContext(Context context) {
    if (keyType == CryptoKeyType.X509_PRIVATE) {
      x509Key.setContext(context);
    }
  }
  
  @JsonIgnore
  public String getPassphrase() {
    return passphrase;
  }

  @JsonIgnore
  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

}
