/*
 * Wraps a Bouncy Castle digest chosen by name (SHA-256, also used for "SHA", SHA-512 or MD5)
 * behind a fluent API. Bytes are fed with putBytes, hash() finishes and stores the result, and
 * asBytes, asBase64 or asHex read that stored result, which is null until hash() has run.
 */
package com.ralvadex.crypto;

import com.ralvadex.util.TextUtil;

import java.util.Locale;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

public class Hash
{
    private Digest digest;
    private byte[] result;
    private String algorithm;

    public static Hash md5() { return new Hash("MD5"); }

    public static Hash sha256() { return new Hash("SHA-256"); }
    public static Hash sha512() { return new Hash("SHA-512"); }


    public Hash()
    {
        this("SHA");
    }


    public Hash(String algorithm)
    {
    	String algo = algorithm.toUpperCase(Locale.getDefault());

    	if (algo.equals("SHA") || algo.equals("SHA-256")) {
    		this.digest = new SHA256Digest();
    	} else if (algo.equals("SHA-512")) {
    		this.digest = new SHA512Digest();
    	} else if (algo.equals("MD5")) {
    		this.digest = new MD5Digest();
    	} else {
    		throw new IllegalArgumentException("Unsupported hash: " + algo);
    	}

    	this.result = null;
    	this.algorithm = algo;
    }

    
    public String algorithm()
    {
    	return this.algorithm;
    }


    public Hash putBytes(byte[] data)
    {
    	// Empty input is skipped, since it would not change the digest.
    	if (data.length <= 0) {
    		return this;
    	}

    	digest.update(data, 0, data.length);
    	return this;
    }


    public Hash hash()
    {
    	this.result = new byte[digest.getDigestSize()];
    	digest.doFinal(this.result, 0);

    	// Resetting after doFinal lets the same object hash a new message; the previous result
    	// stays readable until the next hash().
    	digest.reset();
    	return this;
    }


    public byte[] asBytes()
    {
    	// Returns the stored array itself, so changes made by the caller show up in later reads
    	// and in asHex/asBase64.
    	return this.result;
    }


    public String asBase64()
    {
        return TextUtil.asBase64(this.result);
    }


    public String asHex()
    {
    	return TextUtil.asHex(this.result);
    }
}
