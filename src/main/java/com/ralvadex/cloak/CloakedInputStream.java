/*
 * Wraps a plaintext stream and yields its encryption: the source is read in 512 KiB slices, and
 * each slice is encrypted through XtsAesCipher with its zero-based slice number and the key, then
 * served from buffer until used up. Only the single-byte read is overridden, so bulk reads fall
 * back to InputStream's byte-by-byte loop, and skip always throws.
 */
package com.ralvadex.cloak;

import com.ralvadex.crypto.XtsAesCipher;
import com.ralvadex.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.validation.constraints.NotNull;

public class CloakedInputStream extends InputStream {
    private static final int MAX_INPUT_BUFFER_SIZE = 524288;
    private byte[] buffer = new byte[MAX_INPUT_BUFFER_SIZE];
    private int currentSliceOffset = 0;
    private int currentSliceSize = 0;
    /**
     * A value of -1 means no slice has been loaded, which forces the first read to load slice 0.
     */
    private long currentSlice = -1;
    private boolean eof = false;
    private byte[] key = null;
    private boolean legacyMode = false;
    private InputStream stream = null;

    public CloakedInputStream(@NotNull InputStream inputStream, @NotNull byte[] key) {
        this.key = key;
        this.stream = inputStream;
    }

    public boolean isLegacyMode() {
        return this.legacyMode;
    }

    public void setLegacyMode(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    @Override
    public int read() throws IOException {
        encryptSlice();
        // This is empty once the last slice is used up, or when the source had no bytes.
        if (this.currentSliceSize - this.currentSliceOffset <= 0) {
            return -1;
        }
        byte[] bArr = this.buffer;
        int i = this.currentSliceOffset;
        this.currentSliceOffset = i + 1;
        return bArr[i] & 255;
    }

    @Override
    public long skip(long n) throws IOException {
        throw new IOException("Skip is not supported");
    }

    @Override
    public void close() throws IOException {
        // Closing this wrapper also closes the source stream.
        this.stream.close();
        super.close();
    }

    // Reads the next slice from the source and encrypts it once the current one is used up
    private void encryptSlice() throws IOException {
        // Runs on the first call or once the offset reaches the slice size; after eof nothing
        // loads, so read returns -1.
        if (this.currentSlice < 0 || this.currentSliceOffset >= this.currentSliceSize) {
            if (!this.eof) {
                byte[] readBuffer = new byte[MAX_INPUT_BUFFER_SIZE];
                int readSize = StreamUtil.read(this.stream, readBuffer, MAX_INPUT_BUFFER_SIZE);
                // A short read marks the end, so a source of exactly 524,288 bytes gives one full
                // slice and then an empty slice 1.
                if (readSize < MAX_INPUT_BUFFER_SIZE) {
                    this.eof = true;
                }
                this.currentSlice++;
                this.currentSliceSize = readSize;
                this.currentSliceOffset = 0;
                if (readSize > 0) {
                    // Trims the final partial slice, so a 600,000-byte source encrypts 75,712
                    // bytes as slice 1.
                    if (readSize > 0 && readSize < MAX_INPUT_BUFFER_SIZE) {
                        readBuffer = Arrays.copyOf(readBuffer, readSize);
                    }
                    try {
                        // The buffer takes the cipher output, and read only indexes it up to
                        // readSize.
                        this.buffer = XtsAesCipher.slice(this.currentSlice).encrypt(readBuffer).withKey(this.key).asBytes();
                    } catch (Exception ex) {
                        throw new IOException("Failed to encrypt.", ex);
                    }
                }
            }
        }
    }
}
