/*
 * Presents a file stored as encrypted slices of 524,288 bytes as a sequential InputStream and
 * decrypts each slice on demand with XtsAesCipher, using the stream key and the slice index. The
 * logical position drives everything. setPosition and setSliceIndex derive the slice index and the
 * offset inside that slice from it. read(byte[], int, int) walks across slices and looks in the
 * inner Cache before loading through FileSliceCache. skip and reset only move the position, and
 * nothing is loaded until the next read.
 */
package com.ralvadex.data;

import android.content.Context;
import android.util.Log;

import com.ralvadex.crypto.XtsAesCipher;
import com.ralvadex.db.FileSliceCache;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Input stream to read from encrypted slices
 */
public class SecureCacheInputStream extends InputStream {

    /**
     * Size of a decrypted slice in bytes
     */
    private static final int SLICE_SIZE = 524288;

    private Context context;

    //stores the key for this stream
    private byte[] key;

    /**
     * File metadata
     */
    private FileMetadata md;

    /**
     * Total length of stream
     */
    private long length = 0;

    /**
     * Position in file to read from ("input offset")
     */
    private long position = 0;

    /**
     * Index of last read slice
     */
    private long sliceIndex = 0;

    /**
     * Index of slice in buffer
     */
    private long sliceBufferIndex = 1;

    /**
     * Offset in the current slice buffer
     */
    private int sliceOffset = 0;

    /**
     * Last read slice
     */
    private byte[] sliceBuffer = null;

    /**
     * One decrypted slice is held strongly; a slice pushed out of it can still be found in the
     * weak tier until it is collected.
     */
    private Cache<Long, byte[]> slices = new Cache<Long, byte[]>(1);

    public SecureCacheInputStream(Context ctx, FileMetadata md, byte[] key) {
        Log.d(LogUtil.getTag(), "Creating secure file stream for: " + md.fileName);
        this.context = ctx;
        this.md = md;
        this.key = key;
        // Reads stop at the file size recorded in the metadata, not at the total size of the
        // slices.
        this.length = md.fileSize.get();
        Log.d(LogUtil.getTag(), "Secure stream length: " + length);
    }

    @Override
    public int read() throws IOException {
        if (position >= length) {
            return -1;
        }

        // Fast path, valid only while the buffer holds the slice the position points into and the
        // offset lies inside it.
        if (sliceBuffer != null && sliceIndex == sliceBufferIndex && sliceOffset < sliceBuffer.length) {
            int i = sliceBuffer[sliceOffset];
            int ret = i & 0xFF;
            setPosition(position+1);
            setSliceIndex();
            Log.d(LogUtil.getTag(), "Reading 1 byte from pos : " + (position - 1) + " for file : " +
                    md.fileName.get() + " from slice : "+ sliceIndex);
            return ret;
        } else { //slow path... need to decrypt

            byte[] b = new byte[1];
            // The array read loads and decrypts the needed slice, which sets up sliceBuffer so the
            // next call can take the fast path.
            int readSize = read(b, 0, 1);

            setSliceIndex();

            if (readSize > 0) {
                return b[0] & 0xFF;
            } else {
                return -1;
            }
        }
    }

    @Override
    public int available() throws IOException {
        int ret = (int) (length - position);
        Log.d(LogUtil.getTag(), "Available called : " + ret);

        return ret;
    }

    @Override
    public void close() throws IOException {
        super.close();
        slices.LRUdata.clear();
        slices.MRUdata.clear();
        sliceBuffer = null;
        context = null;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The range is checked before the end-of-stream test, so a bad offset or length throws
        // even when nothing remains.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IllegalArgumentException("Invalid buffer/ offset.");
        }

        if (position >= length) {
            return -1;
        }

        if (len == 0) {
            return 0;
        }
        int slen = len;
        // Clamps the request to what remains; with length 1,000 and position 900, a len of 500
        // gives slen 100.
        if (position + slen > length) {
            slen = (int) (length - position);
        }

        long beginPositionInInputStream = position;

        int copiedLength = 0;
        int beginPositionInB = off;

        while (copiedLength < slen) {
            //remaining bytes to read, limited to the end of the current slice
            int readSlen = slen - copiedLength;
            // Each pass copies at most to the end of the current slice: a 1,000-byte read at
            // position 524,000 copies 288 bytes from slice 0, then 712 from slice 1 starting at
            // offset 0.
            int copySliceLen = SLICE_SIZE - sliceOffset;
            if (readSlen >= copySliceLen) {
                readSlen = copySliceLen;
            }

            // The buffer is reloaded when it is missing or holds another slice; setPosition clears
            // it whenever the position crosses into a new slice.
            if (sliceIndex != sliceBufferIndex || sliceBuffer == null) {
                sliceBuffer = slices.tryGet(sliceIndex);

                if (sliceBuffer == null) {
                    byte[] encryptedSlice = FileSliceCache.load(context, md, sliceIndex);
                    if (encryptedSlice != null && encryptedSlice.length > 0) {
                        try {
                            sliceBuffer = XtsAesCipher.slice(sliceIndex)
                                    .decrypt(encryptedSlice).withKey(key).asBytes();
                        } catch (Exception e) {
                            Log.w(LogUtil.getTag(), "Failed to decrypt slice.", e);
                            throw new IOException("Failed to decrypt slice " + sliceIndex, e);
                        }
                        // Caching the decrypted slice means a later seek back into it needs no new
                        // load or decryption.
                        slices.set(sliceIndex, sliceBuffer);
                    } else {
                        throw new IOException("Failed to read from slice " + sliceIndex);
                    }
                }
                sliceBufferIndex = sliceIndex;
            }
            // If a decrypted slice is shorter than the offset plus the planned copy, the copy is
            // cut to what the slice holds.
            if (sliceBuffer.length < sliceOffset + readSlen) {
                Log.w(LogUtil.getTag(), "Not enough data in slice " + sliceIndex);
                readSlen = sliceBuffer.length - sliceOffset;
            }
            System.arraycopy(sliceBuffer, sliceOffset, b, beginPositionInB, readSlen);

            //update positions accordingly
            beginPositionInB += readSlen;
            copiedLength += readSlen;
            // When a copy ends exactly on a slice boundary, setPosition drops the buffer so the
            // next pass loads the following slice.
            setPosition(position + readSlen);

            Log.d(LogUtil.getTag(), "Reading " + readSlen + " bytes " + beginPositionInInputStream +
                    " - " + (position - 1) + " for file : " + md.fileId.get() + " from slice : " +
                    sliceIndex);

            setSliceIndex();
        }
        return copiedLength;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // A count of zero or less skips nothing; otherwise the move stops at length, so with
        // length 100 and position 90 a skip of 50 lands on 100 and returns 10.
        if (n <= 0) {
            return 0;
        }
        long oldPos = position;
        // A skip that reaches or passes the end stops at length.
        if (n < length - position) {
            setPosition(position + n);
        } else {
            setPosition(length);
        }
        Log.d(LogUtil.getTag(), "Skip called at pos : " + oldPos + ", for " + n
                + " bytes | skipped : " + (position - oldPos) + " bytes");
        return position - oldPos;
    }

    @Override
    public void mark(int readLimit) {
        Log.d(LogUtil.getTag(), "Mark called with readLimit : " + readLimit);
        super.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        boolean markSupportd = super.markSupported();
        Log.d(LogUtil.getTag(), "Is mark supported : " + markSupportd);
        return markSupportd;
    }

    @Override
    public synchronized void reset() {
        Log.d(LogUtil.getTag(), "SCIS Reset");
        // Always rewinds to 0 whatever mark was given, and empties both cache tiers.
        setPosition(0);
        slices.LRUdata.clear();
        slices.MRUdata.clear();
    }

    /* Getters/ setters */

    public long getLength() {
        return length;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
        // Clamps to 0..length, then derives the slice: position 1,000,000 gives slice 1 at offset
        // 475,712.
        if (position <= 0) {
            this.position = 0;
        }
        if (this.position > length) {
            this.position = length;
        }

        long oldSliceIndex = sliceIndex;
        this.sliceIndex = this.position / SLICE_SIZE;
        this.sliceOffset = (int) (this.position % ((long) SLICE_SIZE));
        if (sliceIndex != oldSliceIndex) {
            sliceBuffer = null;
            sliceBufferIndex = 0;
        }
    }

    /**
     * Sets the slice index based on the current position (should be
     * invoked only after a read)
     */
    private void setSliceIndex() {
        this.sliceIndex = this.position / SLICE_SIZE;
        this.sliceOffset = (int) (position % ((long) SLICE_SIZE));

    }

    /**
     * LRU cache
     */
    public class Cache<K, V> {
        final Map<K, V> LRUdata = new WeakHashMap<>();
        final Map<K, V> MRUdata;

        public Cache(final int capacity) {
            // In an access-ordered LinkedHashMap a get moves the entry to the end, so the eldest
            // entry is the least recently used.
            MRUdata = new LinkedHashMap<K, V>(capacity + 1, 1.0f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                    // Runs after each put; the entry over capacity moves to the weak tier instead
                    // of being thrown away.
                    if (size() > capacity) {
                        LRUdata.put(eldest.getKey(), eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };
        }

        public synchronized V tryGet(K key) {
            V value = MRUdata.get(key);

            if (value != null) {
                return value;
            }

            value = LRUdata.get(key);

            // A hit in the weak tier is promoted back to MRUdata, and that may push the current
            // strong entry down in its place.
            if (value != null) {
                LRUdata.remove(key);
                MRUdata.put(key, value);
            }

            return value;
        }

        public synchronized void set(K key, V value) {
            // Removing from the weak tier first keeps each key in at most one tier.
            LRUdata.remove(key);
            MRUdata.put(key, value);
        }
    }
}
