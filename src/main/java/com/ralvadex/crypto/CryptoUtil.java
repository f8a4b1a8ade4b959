/*
 * Encrypts and decrypts bytes and UTF-8 strings with a key tied to the app's package, obtained
 * from PhoneUtil.getMachineKey and cached for the life of the process. Encryption runs through
 * AesCipher.cbc() and decryption mirrors it with the same key. The encrypt and decrypt methods
 * return null for empty input or on failure instead of throwing.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.TextUtil;

import java.nio.charset.Charset;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {
  public static final int GOB_SIZE = 512 * 1024;
  public static final int MIN_XTS_BLOCK = 16;

  /** For all cryptography fixes.*/
  static {
    // Runs once when the class is first loaded, before init or any encrypt or decrypt call.
    PRNGFixes.apply();
  }

  public static void init() {
    try {
      // On Android releases before API 28, Bouncy Castle is inserted at position 1 so it is
      // preferred over the built-in providers; failures are only printed.
      if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) { // before 28
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static final Map<String, byte[]> keys = new HashMap<>();

  /**
   * Keys are cached by package name, so getMachineKey runs at most once per package per process.
   */
  private static synchronized byte[] getKey(Context context) {
    String pkg = context.getApplicationContext().getPackageName();
    if (!keys.containsKey(pkg)) {
      synchronized (keys) {
        if (!keys.containsKey(pkg)) {
          keys.put(pkg, PhoneUtil.getMachineKey(context));
        }
      }
    }
    return keys.get(pkg);
  }

  public static byte[] encryptUtf8(Context context, String data) {
    if (TextUtil.isEmpty(data)) {
      return null;
    }

    return encrypt(context, data.getBytes(Charset.forName("UTF-8")));
  }

  public static byte[] encrypt(Context context, byte[] data) {
    if (TextUtil.isEmpty(data)) {
      return null;
    }

    try {
      byte[] key = getKey(context);
      Log.d(LogUtil.getTag(), "Encrypting " + data.length + " bytes with key of size " + key.length);
      // The machine key is used directly as the cipher key; any exception, including a failed key
      // lookup, is logged and turns into null.
      byte[] rv = AesCipher.cbc().encrypt(data).withKey(key).asBytes();
      Log.d(LogUtil.getTag(), "Encrypted data size: " + (rv == null ? 0 : rv.length));
      return rv;

    } catch (Exception ex) {
      Log.w(LogUtil.getTag(), "Failed to encrypt.", ex);
    }
    return null;
  }

  public static String decryptAsUtf8(Context context, byte[] data){
    byte[] bytes = decrypt(context, data);
    if (bytes == null) {
      return null;
    }

    try {
      return new String(bytes, Charset.forName("UTF-8"));
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public static byte[] decrypt(Context context, byte[] data) {
    if (TextUtil.isEmpty(data)) {
      return null;
    }

    try {
      byte[] key = getKey(context);
      Log.d(LogUtil.getTag(), "Decrypting " + data.length + " bytes with key of size " + key.length);
      // Bad padding or a wrong key surfaces as an exception from this chain, which the catch below
      // turns into a null result.
      return AesCipher.cbc().decrypt(data).withKey(key).asBytes();
    } catch (Exception ex) {
      Log.w(LogUtil.getTag(), "Failed to decrypt.", ex);
    }
    return null;
  }
}
