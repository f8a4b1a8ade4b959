/*
 * Collects written bytes into 524288-byte slices and, when a slice is full or the stream closes,
 * passes it to XtsAesCipher with the key and the slice's zero-based index, writing the returned
 * bytes to the wrapped stream. Every slice but the last is exactly full.
 */
package com.ralvadex.cloak;

import android.util.Log;

import com.ralvadex.crypto.XtsAesCipher;
import com.ralvadex.util.ArrayUtil;
import com.ralvadex.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.validation.constraints.NotNull;

public class UncloakedOutputStream extends OutputStream {
  private OutputStream stream;
  private byte[] key = null;
  /**
   * Index passed to XtsAesCipher.slice; it rises by one after each slice is written.
   */
  private long currentSlice = 0;
  private int currentSliceSize = 0;
  private byte[] buffer = new byte[524288];

  public UncloakedOutputStream(@NotNull OutputStream s, @NotNull byte[] k) {
    super();
    if (s == null || k == null || k.length <= 0) {
      throw new IllegalArgumentException("Stream or key cannot be empty.");
    }

    this.stream = s;
    this.key = k;
  }

  @Override
  public void write(int i) throws IOException {
    // A full buffer is written only when the next byte arrives, so after exactly 524288 bytes
    // nothing has reached the wrapped stream yet.
    if (currentSliceSize >= 524288) {
      writeSlice();
    }
    buffer[currentSliceSize] = (byte) (i & 0xFF);
    currentSliceSize++;
  }

  @Override
  public void flush() throws IOException {
    stream.flush();
  }

  @Override
  public void close() throws IOException {
    try {
      writeSlice();
      stream.flush();
    } finally {
      stream.close();
    }
  }

  private void writeSlice() throws IOException {
    if (currentSliceSize <= 0) {
      return;
    }

    Log.v(LogUtil.getTag(), "Writing uncloaked slice: " + currentSlice + ", size=" + currentSliceSize);

    // A partial last slice is trimmed to its exact length; a full one is passed as is.
    byte[] sub = currentSliceSize < 524288 ? Arrays.copyOf(buffer, currentSliceSize) : buffer;

    try {
      XtsAesCipher cipher = XtsAesCipher.slice(currentSlice);

      byte[] decrypted = cipher.decrypt(sub).withKey(key).asBytes();

      stream.write(decrypted);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Failed to decrypt.", e);
    }

    // clean up the memory
    ArrayUtil.zeros(buffer);

    currentSlice++;
    currentSliceSize = 0;
  }
}
