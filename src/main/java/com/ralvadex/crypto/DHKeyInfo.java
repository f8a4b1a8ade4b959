/*
 * Holds a Diffie-Hellman key as four BigIntegers: prime p, generator g, private exponent x and
 * public value y. Jackson serializes them in p, g, x, y order, and the derived helpers are marked
 * @JsonIgnore so they stay out of the JSON. Keys come in through the setters or the setKey
 * overloads that read Bouncy Castle parameter objects. They go out as public-only or private-only
 * copies, or as DHParameters. Given a peer's public value, getAgreement computes the shared secret
 * and getAgreedKey turns it into a fixed-length byte array, returning null rather than throwing
 * when a needed field is unset.
 */
package com.ralvadex.crypto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;

@JsonPropertyOrder({"p", "g",  "x", "y"})
public class DHKeyInfo
{
    protected BigInteger g;
    protected BigInteger p;
    protected BigInteger x;
    protected BigInteger y;


    public DHKeyInfo()
    {
    }


    public BigInteger getP()
    {
        return p;
    }


    public void setP(BigInteger p)
    {
        this.p = p;
    }


    public BigInteger getG()
    {
        return g;
    }


    public void setG(BigInteger g)
    {
        this.g = g;
    }


    public BigInteger getX()
    {
        return x;
    }


    public void setX(BigInteger x)
    {
        this.x = x;
    }


    public BigInteger getY()
    {
        // When only p, g and x are set, y is derived as g^x mod p and stored, so later calls (and
        // serialization through this getter) return it without recomputing; for example p=23, g=5,
        // x=6 gives y=8.
        if (y == null && p != null && g!= null && x != null) {
            y = g.modPow(x, p);
        }
        return y;
    }


    public void setY(BigInteger y)
    {
        this.y = y;
    }


    @JsonIgnore
    public boolean hasPublic()
    {
        // Reads the y field, not getY, so a y that could be derived from x but has not been
        // requested yet still makes this false.
        return p != null && g != null && y != null;
    }


    @JsonIgnore
    public boolean hasPrivate()
    {
        return p != null && g != null && x != null;
    }


    /**
     * K = Y ^ x mod p
     */
    @JsonIgnore
    public BigInteger getAgreement(BigInteger Y)
    {
        // g is not used in the formula but is still required, matching the fields hasPrivate
        // checks.
        if (Y == null || p == null || g == null || x == null) {
            return null;
        }
        return Y.modPow(this.x, this.p);
    }


    @JsonIgnore
    public byte[] getAgreedKey(BigInteger Y)
    {
        return getAgreedKey(Y, 32);
    }


    @JsonIgnore
    public byte[] getAgreedKey(BigInteger Y, int length)
    {
        BigInteger agreement = getAgreement(Y);
        if (agreement == null) return null;

        byte[] numBytes = agreement.toByteArray();
        byte[] output = new byte[length];

        // toByteArray is big-endian two's complement and may carry a leading zero sign byte, e.g.
        // 33 bytes for a 256-bit value; copying from the end keeps the low-order bytes, so that
        // case yields its last 32 bytes. A shorter value, say 20 bytes, lands right-aligned with
        // the first 12 output bytes left zero.
        int n = numBytes.length > length ? length : numBytes.length;

        // copy backwards
        for (int i = 1; i <= n; i++) {
            output[length - i] = numBytes[numBytes.length - i];
        }


        return output;
    }


    /**
     * Return DH that includes y, P and g
     */
    @JsonIgnore
    public DHKeyInfo getPublic()
    {
        return getPublic(false);
    }


    /**
     * Return DH that includes y and, unless yOnly is set, P and g.
     * Return null if P, g or y is not set.
     */
    @JsonIgnore
    public DHKeyInfo getPublic(boolean yOnly)
    {
        // Checks the y field directly, so a y not yet derived through getY makes this return null.
        if (p == null || g == null || y == null) return null;

        DHKeyInfo pubKey = new DHKeyInfo();
        pubKey.setY(y);

        if (!yOnly) {
            pubKey.setP(p);
            pubKey.setG(g);
        }

        return pubKey;
    }


    @JsonIgnore
    public DHKeyInfo getPrivate()
    {
        if (p == null || g == null || x == null) return null;

        DHKeyInfo privKey = new DHKeyInfo();
        privKey.setP(p);
        privKey.setG(g);
        privKey.setX(x);

        return privKey;
    }


    @JsonIgnore
    public void setKey(AsymmetricCipherKeyPair keyPair)
    {
        if (keyPair == null) return;
        // p, g and x come from the private half, then y from the public half; both halves are cast
        // to the DH parameter types.
        setKey((DHPrivateKeyParameters) keyPair.getPrivate());

        DHPublicKeyParameters pubKey = (DHPublicKeyParameters) keyPair.getPublic();

        y = pubKey.getY();
    }


    @JsonIgnore
    public void setKey(DHPublicKeyParameters pubKey)
    {
        if (pubKey == null) return;
        p = pubKey.getParameters().getP();
        g = pubKey.getParameters().getG();
        y = pubKey.getY();
    }


    @JsonIgnore
    public void setKey(DHPrivateKeyParameters privKey)
    {
        if (privKey == null) return;
        p = privKey.getParameters().getP();
        g = privKey.getParameters().getG();
        x = privKey.getX();
    }


    @JsonIgnore
    public void setParameters(DHParameters dhParams)
    {
        if (dhParams== null) return;

        g = dhParams.getG();
        p = dhParams.getP();
    }


    @JsonIgnore
    public DHParameters getParameters()
    {
        // Builds a new DHParameters from the current p and g on every call.
        return new DHParameters(p, g);
    }
}
