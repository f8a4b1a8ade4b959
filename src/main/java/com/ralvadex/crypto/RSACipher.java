/*
 * Encrypts or decrypts the buffered data with RSA and OAEP padding, where SHA-512 serves as both
 * the label hash and the MGF1 hash. The key, raw key bytes, data, encrypt flag and output stream
 * are not declared here and come from the Cipher base. A key is set through withKey, or, when none
 * is loaded, it is parsed from the raw key bytes as JSON inside getResult. getResult then calls
 * encryptBytes or decryptBytes according to the encrypt flag and writes the result to the output
 * stream.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class RSACipher extends Cipher {
  public RSACipher(){

  }
  public RSACipher(Context context){
    withContext(context);
  }

  public static RSACipher get(Context context) {
    return new RSACipher(context);
  }

  public static RSACipher get() {
    return new RSACipher();
  }

  /**
   * Only RSA_PUBLIC and RSA_PRIVATE keys are accepted. Null throws IllegalArgumentException and
   * any other type throws RuntimeException, and in both cases cryptoKey keeps its previous value.
   */
  private void loadKey(CryptoKey key) {
    if (key == null) {
      throw new IllegalArgumentException();
    }

    CryptoKeyType rsaKeyType = key.getKeyType();
    if (rsaKeyType == CryptoKeyType.RSA_PUBLIC || rsaKeyType == CryptoKeyType.RSA_PRIVATE) {
      cryptoKey = key;
    } else {
      throw new RuntimeException("Invalid crypto key type for RSACipher.");
    }
  }

  @Override
  public RSACipher withKey(final CryptoKey k) {
    // A load failure is only logged, so chaining goes on with cryptoKey unchanged, and a bad key
    // shows up only when getResult runs.
    try {
      loadKey(k);
    } catch (Exception e) {
      Log.e(LogUtil.getTag(), "Failed to load key.", e);
    }
    return this;
  }

  @Override
  protected void getResult() {
    // A cryptoKey that is already loaded takes precedence, and the raw key bytes are parsed only
    // when none is set. A JSON parse failure or a wrong key type becomes "No valid rsa key found."
    if (cryptoKey == null) {
      if (key != null) {
        try {
          CryptoKey ck = JsonUtil.fromJson(CryptoKey.class, key);
          Log.d(LogUtil.getTag(), "In RSACipher getResult ck " + ck);
          loadKey(ck);
        } catch (Exception e) {
          throw new RuntimeException("No valid rsa key found.", e);
        }
      }
    }
    try {
      byte[] outputs;
      if (encrypt) {
        outputs = encryptBytes();
      } else {
        outputs = decryptBytes();
      }
      // The whole result is written in one call. Any failure from either path, including padding
      // errors, is rethrown wrapped as "Failed to process data."
      outputStream.write(outputs);
    } catch (Exception e) {
      throw new RuntimeException("Failed to process data.", e);
    }
  }

  private void checkInput(RSAKey rsaKey) {
    // Either the raw key bytes or a loaded cryptoKey satisfies the key check, and the data must
    // hold at least one byte.
    if ((key == null || key.length <= 0) && cryptoKey == null) {
      throw new RuntimeException("Key cannot be empty.");
    }
    if (data.size() <= 0) {
      throw new RuntimeException("Data cannot be empty.");
    }
    // A private key works both ways; a public key only for encryption.
    CryptoKeyType rsaKeyType = cryptoKey.getKeyType();
    if (!(rsaKeyType == CryptoKeyType.RSA_PRIVATE ||
            (encrypt && rsaKeyType == CryptoKeyType.RSA_PUBLIC))) {
      throw new RuntimeException("Invalid crypto key type.");
    }
  }

  public byte[] encryptBytes() {
    if (cryptoKey.getRSAKey(false) == null || cryptoKey.getRSAKey(false).getPublicKey() == null) {
      throw new RuntimeException("Public key not found in crypto key.");
    }
    checkInput(cryptoKey.getRSAKey(false));

    byte[] bytes = data.toByteArray();
    Log.d(LogUtil.getTag(), "Encrypting " + bytes.length + " bytes");
    byte[] out = null;
    try {

      RSAPublicKey pub = cryptoKey.getRSAKey(false).getPublicKey();

      // The engine handles a single block. With a 2048-bit key it accepts at most 256 - 2*64 - 2 =
      // 126 bytes of plaintext, and longer input fails in processBlock.
      OAEPEncoding encryptEngine = new OAEPEncoding(new RSAEngine(), new SHA512Digest());
      encryptEngine.init(true, new RSAKeyParameters(false,
              pub.getModulus(), pub.getPublicExponent()));
      out = encryptEngine.processBlock(bytes, 0, bytes.length);
      return out;
    } catch (InvalidCipherTextException ex) {
      Log.e(LogUtil.getTag(), "Error while doing encryptEngine processBlock", ex);
      throw new RuntimeException(ex);
    }
  }

  public byte[] decryptBytes() {
    checkInput(cryptoKey.getRSAKey(true));
    byte[] bytes = data.toByteArray();
    Log.d(LogUtil.getTag(), "In decryptBytes decrypting " + bytes.length + " bytes");
    byte[] out = null;
    try {

      Log.d(LogUtil.getTag(), "In decryptBytes cryptoKey " + cryptoKey);
      Log.d(LogUtil.getTag(), "In decryptBytes cryptoKey keyType " + cryptoKey.getKeyType());

      RSAKey rsaK = cryptoKey.getRSAKey(true);
      Log.d(LogUtil.getTag(), "In decryptBytes rsaK " + rsaK);

      RSAPrivateKey privKey = rsaK.getPrivateKey();
      Log.d(LogUtil.getTag(), "In decryptBytes rsaK privKey " + privKey);

      Log.d(LogUtil.getTag(), "In decryptBytes rsaK pubKey " + rsaK.getPublicKey());
      Log.d(LogUtil.getTag(), "In decryptBytes rsaK resId " + rsaK.getResid());
      Log.d(LogUtil.getTag(), "In decryptBytes rsaK keyId " + rsaK.getKeyId());
      OAEPEncoding decryptEngine = new OAEPEncoding(new RSAEngine(), new SHA512Digest());
      // The key is passed as modulus and private exponent only, without its CRT values. The
      // ciphertext is handled as one block of up to 256 bytes for a 2048-bit key.
      decryptEngine.init(false, new RSAKeyParameters(true,
              privKey.getModulus(), privKey.getPrivateExponent()));
      out = decryptEngine.processBlock(bytes, 0, bytes.length);

      return out;
    } catch (InvalidCipherTextException ex) {
      Log.e(LogUtil.getTag(), "Error while doing decryptEngine processBlock", ex);
      throw new RuntimeException(ex);
    }
  }

}
