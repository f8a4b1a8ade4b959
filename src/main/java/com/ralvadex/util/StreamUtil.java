/*
 * Blocking helpers over InputStream: they read or skip an exact number of bytes despite short
 * reads, and copy a stream to another stream or into a byte array in 64 KiB chunks, optionally
 * capped at a length. None of them closes the streams passed in.
 */
package com.ralvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * A null stream and an IOException both report 0 rather than failing.
     */
    public static int available( final InputStream is ) {
        if ( is == null )
            return 0;
        try {
            return is.available();
        }
        catch ( IOException io ) {
            return 0;
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops, filling the buffer from
     * index 0. For count 10 where the reads give 6 and then end of stream, it returns 6. End of
     * stream before any byte gives -1.
     */
    public static int read( final InputStream is, final byte[] buffer, final int count ) throws IOException {
        if ( ( is == null ) || (buffer == null) || (count < 0) || (buffer.length < count) )
            throw new IllegalArgumentException();
        int left = count;
        while ( left > 0 ) {
            int bytes = is.read( buffer, count - left, left );
            if ( bytes == -1 ) {
                // If no bytes were read, and we haven't read any earlier, then we
                // hit end of stream.
                if ( ( count - left ) == 0 )
                    return -1;
                // Otherwise we were able to read some
                // bytes.
                return count - left;
            }
            left -= bytes;
        }
        return count;
    }

    /**
     * Returns count, or the number actually skipped when the stream ends early, or -1 if it ended
     * before any byte. A count of 0 returns 0 without touching the stream.
     */
    public static long skip( final InputStream is, final long count ) throws IOException {
        if ( ( is == null ) || ( count < 0 ) )
            throw new IllegalArgumentException();
        if ( count == 0 )
            return 0;
        long left = count;
        while ( left > 0 ) {
            long bytes = is.skip( left );
            // skip() may return 0 at end of stream; probe with a single read
            if ( bytes == 0 )
                bytes = is.read() == -1 ? -1 : 1;
            if ( bytes == -1 ) {
                // If no bytes were skipped, and we haven't skipped any earlier, then we
                // hit end of stream.
                if ( ( count - left ) == 0 )
                    return -1;
                // Otherwise we were able to skip some
                // bytes.
                return count - left;
            }
            left -= bytes;
        }
        return count;
    }

    public static byte[] readAsBytes( final InputStream is ) throws IOException {
        return readAsBytes( is, -1 );
    }

    /**
     * A length of 0 or less reads until end of stream. Only the internal buffer is closed, not the
     * input.
     */
    public static byte[] readAsBytes( final InputStream is, final long length ) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            pipe( is, baos, length );
            baos.flush();
            return baos.toByteArray();
        }
        finally {
            ResourceUtil.tryClose( baos );
        }
    }

    public static long pipe( final InputStream is, final OutputStream os ) throws IOException {
        return pipe( is, os, -1 );
    }

    /**
     * A length of 0 or less copies until end of stream; otherwise each read asks for at most the
     * bytes still remaining. For length 100000, the first read asks for 65536 and the next for
     * 34464. Returns the number of bytes written, which is fewer than length if the stream ends
     * early.
     */
    public static long pipe( final InputStream is, final OutputStream os, final long length ) throws IOException {
        long count = 0;
        final byte[] bytes = new byte[ 64 * 1024 ];
        int len = 0;
        long toRead = bytes.length;
        if ( length > 0 )
            toRead = length - count;
        while ( len >= 0 && toRead > 0 ) {
            len = is.read( bytes, 0, ( int ) Math.min( bytes.length, toRead ) );
            if ( len > 0 ) {
                os.write( bytes, 0, len );
                count += len;
                if ( length > 0 )
                    toRead = length - count;
                else
                    toRead = bytes.length;
            }
        }
        return count;
    }
}
