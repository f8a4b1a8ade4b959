/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * Identifiers, random values, password hashes and the ciphers the service side needs.
 */
package com.ralvadex.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helpers of the service: time-based ids, random bytes, Base64, PBKDF2 password hashes,
 * HMAC-SHA256 request signatures and the AES-CBC the app uses for passwords.
 */
final class StubCrypto {
    static final SecureRandom RANDOM = new SecureRandom();

    /** 100 ns intervals between the UUID epoch (1582-10-15) and the Unix epoch. */
    private static final long UUID_EPOCH_OFFSET = 0x01B21DD213814000L;
    /** Variant bits, a random clock sequence and a random node id with the multicast bit set. */
    private static final long CLOCK_SEQ_AND_NODE = 0x8000000000000000L
            | ((RANDOM.nextLong() & 0x3FFFL) << 48)
            | (RANDOM.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    private static long lastTimestamp;

    private StubCrypto() {
    }

    /** A new version 1 (time-based) UUID; ids made in one process never repeat. */
    static synchronized String timeUuid() {
        long ts = System.currentTimeMillis() * 10000L + UUID_EPOCH_OFFSET;
        if (ts <= lastTimestamp) {
            ts = lastTimestamp + 1;
        }
        lastTimestamp = ts;
        long msb = ((ts & 0xFFFFFFFFL) << 32) | (((ts >>> 32) & 0xFFFFL) << 16) | 0x1000L | ((ts >>> 48) & 0x0FFFL);
        return new UUID(msb, CLOCK_SEQ_AND_NODE).toString();
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** A random numeric code of the given length, as mailed for verification and resets. */
    static String randomCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes standard or URL-safe Base64, padded or not, ignoring whitespace. */
    static byte[] fromBase64(String text) {
        if (text == null) {
            return null;
        }
        String clean = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace("=", "");
        try {
            return Base64.getDecoder().decode(clean + "==".substring(0, (4 - clean.length() % 4) % 4));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** Salted PBKDF2-HMAC-SHA256 hash of a password. */
    static byte[] hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts Base64 AES-CBC/PKCS7 text, as BaseService.beforeLogin encrypts a password. */
    static String decryptAesCbc(String base64Data, String base64Iv, byte[] key) {
        try {
            byte[] data = fromBase64(base64Data);
            byte[] iv = base64Iv == null ? new byte[16] : fromBase64(base64Iv);
            if (data == null || iv == null || iv.length != 16) {
                throw ApiError.ERROR_DECRYPT;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw ApiError.ERROR_DECRYPT;
        }
    }

    /** A query version: a positive 63-bit digest of the text of a whole result list. */
    static long version(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (digest[i] & 0xFF);
            }
            return v & Long.MAX_VALUE;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
