/*
 * Maps a certificate type to a new signer instance, with OPENPGP, PUBLIC and SECRET sharing the
 * PGP signer.
 */
package com.ralvadex.crypto;

/**
 * Class for creating an appropriate signer based
 * on input type.
 *
 */
public class SignerFactory {
    public static Signer get(CertType certType) {
        Signer retval = null;

        // Types without a case return null. A null certType makes this switch throw
        // NullPointerException.
        switch (certType) {
            case OPENPGP:
            case PUBLIC:
            case SECRET:
                retval = new PgpSigner();
                break;
            case RSA:
                retval = new RSASigner();
                break;
            case SYMMETRIC:
                retval = new AesSigner();
                break;
            case X509:
                retval = new X509Signer();
                break;
        }
        return retval;
    }
}
