package com.ralvadex.crypto;

/**
 * Hook for the SecureRandom fixes that Android 4.1 to 4.3 (API 16 to 18) needed, whose OpenSSL
 * PRNG was not seeded properly. This app needs API 21 or later (minSdkVersion), and the JVM that
 * runs its tests seeds SecureRandom itself, so there is nothing left to fix: apply() changes no
 * provider and no seed. CryptoUtil and RandomGenerator still call it before any key is made, so a
 * fix needed by a later platform goes here.
 */
public final class PRNGFixes {

  private PRNGFixes() {
  }

  /**
   * Nothing to apply on API 21 and later or on the JVM. Safe to call any number of times.
   */
  public static void apply() {
  }
}
