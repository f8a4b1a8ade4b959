/*
 * Lists the key kinds used by CryptoKey; toString returns the stored label, which for each
 * constant equals its name.
 */
package com.ralvadex.crypto;

public enum CryptoKeyType {

  PGP_PUBLIC("PGP_PUBLIC"), PGP_SECRET("PGP_SECRET"),
  X509_PUBLIC("X509_PUBLIC"), X509_PRIVATE("X509_PRIVATE"),
  RSA_PUBLIC("RSA_PUBLIC"), RSA_PRIVATE("RSA_PRIVATE"),
  SYMMETRIC("SYMMETRIC"), HASH("HASH"),
  DH_PUBLIC("DH_PUBLIC"), DH_PRIVATE("DH_PRIVATE"),
  PUBLIC("PUBLIC"), SECRET("SECRET");

  private final String formatted;

  CryptoKeyType(String s) {
    formatted = s;
  }

  @Override
  public String toString() {
    return this.formatted;
  }
}
