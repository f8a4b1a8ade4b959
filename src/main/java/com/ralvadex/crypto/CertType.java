/*
 * Labels certificate and key kinds, and the formatted string is both the toString and the JSON
 * form; NA formats as an empty string, while every other constant formats as its own name.
 */
package com.ralvadex.crypto;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Certificate type
 */
public enum CertType {
    OPENPGP ("OPENPGP"),
    X509 ("X509"),
    RSA ("RSA"),
    SYMMETRIC ("SYMMETRIC"),
    HASH ("HASH"),
    DH ("DH"),
    NA (""),
    UNKNOWN("UNKNOWN"),
    PUBLIC ("PUBLIC"),
    SECRET ("SECRET"),
    DH_PUBLIC ("DH_PUBLIC"),
    DH_PRIVATE ("DH_PRIVATE");

    public final String formatted;

    private CertType(String formatted) {
        this.formatted = formatted;
    }

    @Override
    @JsonValue
    public String toString() {
        return formatted;
    }
}
