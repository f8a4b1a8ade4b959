/*
 * Pairs an input stream with a byte length, both of which can be replaced through setters after
 * construction. Nothing here checks that the stored length matches what the stream actually
 * yields.
 */
package com.ralvadex.cloak;

import java.io.InputStream;

class AesCbcEncWrapper {
    private long length;
    private InputStream tempFileInputStream;

    public AesCbcEncWrapper(long length, InputStream tempFileInputStream) {
        this.length = length;
        this.tempFileInputStream = tempFileInputStream;
    }

    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public InputStream getTempFileInputStream() {
        return this.tempFileInputStream;
    }

    public void setTempFileInputStream(InputStream tempFileInputStream) {
        this.tempFileInputStream = tempFileInputStream;
    }
}
