/*
 * Base for fluent signers. Callers set a key, plus an optional context and passphrase, then buffer
 * message bytes through sign or verify and a signature through withSignature. They then call
 * asBytes, asBase64 or asHex, each of which runs the subclass's getResult. Subclasses read data,
 * signature and forSigning, and write their result to outputStream. The shown methods never clear
 * these buffers, so one instance carries one operation.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.ByteArrayOutputStream;

/**
 * Facade pattern implementation for
 * specific Signer types.
 *
 */
public abstract class Signer {
    static {
        // Runs once, when the class is first initialized, before any signer instance exists.
        CryptoUtil.init();
    }
    protected CryptoKey cryptoKey = null;
    protected String passphrase = null;
    /**
     * Each sign or verify call appends here, so several calls form one message.
     */
    protected ByteArrayOutputStream data = new ByteArrayOutputStream();
    protected Context context;
    protected ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    /**
     * Defaults to signing. sign and verify each set it, so whichever of them ran last decides the
     * mode.
     */
    protected boolean forSigning = true;
    protected ByteArrayOutputStream signature = new ByteArrayOutputStream();

    public Signer withContext(Context context)
    {
        this.context = context;
        return this;
    }
    public Signer withKey(CryptoKey cryptoKey)
    {
        this.cryptoKey = cryptoKey;
        return this;
    }
    public Signer withPassphrase(String passphrase) {
        this.passphrase = passphrase;
        return this;
    }
    public Signer forSigning(boolean forSigning) {
        this.forSigning = forSigning;
        return this;
    }
    public Signer forVerification(boolean forVerification) {
        this.forSigning = !forVerification;
        return this;
    }
    /**
     * A failing write, including a null array, is only logged. The buffer keeps its earlier
     * contents and the chain continues.
     */
    private Signer withData(byte[] bytes){
        try
        {
            data.write(bytes);
        }
        catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to store data.", ex);
        }
        return this;
    }
    public Signer withSignature(byte[] bytes) {
        try
        {
            signature.write(bytes);
        }
        catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to store signature.", ex);
        }
        return this;
    }
    public Signer sign(byte[] bytes) {
        return withData(bytes).forSigning(true);
    }
    public Signer verify(byte[] bytes) {
        return withData(bytes).forVerification(true);
    }

    /**
     * Returns the result as a byte array.
     */
    public byte[] asBytes() throws SignerException {
        // outputStream is not reset, so a second call appends another result after the first.
        getResult();
        return outputStream.toByteArray();
    }
    /**
     * Returns the result as a Base64 encoded string.
     */
    public String asBase64() {
        // SignerException is unchecked, so these wrappers need no throws clause yet still pass it
        // on from asBytes.
        return TextUtil.asBase64(asBytes());
    }
    /**
     * Returns the result as a HEX encoded string.
     */
    public String asHex() {
        return TextUtil.asHex(asBytes());
    }
    /**
     * Gets the signed/verified result, writes to outputStream.
     *
     */
    protected abstract void getResult() throws SignerException;

    /**
     * Custom exception type for
     * signer errors.
     *
     */
    public class SignerException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SignerException(String detailMessage) {
            super(detailMessage);
        }
        public SignerException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        public SignerException(Throwable throwable) {
            super(throwable);
        }
    }
}
