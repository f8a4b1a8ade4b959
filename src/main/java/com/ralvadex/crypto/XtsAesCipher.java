package com.ralvadex.crypto;

import android.util.Log;

import com.ralvadex.util.LogUtil;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements the XTS AES cipher with ciphertext stealing. Data is addressed in
 * GOBs of NUM_BLOCKS blocks each; processing continues into the next GOB when
 * the block index runs past that limit.
 */
@SuppressWarnings("unused")
public class XtsAesCipher extends Cipher {

	/**
	 * Both the AES block and every tweak are this many bytes.
	 */
	public static final int BLOCK_SIZE = 16;
	/**
	 * Blocks per GOB. Block indices run from 0 to 32767, and index 32768 becomes block 0 of the
	 * next GOB.
	 */
	public static final int NUM_BLOCKS = 32768;

	// ///////////////////////////////////////////////////////
	// Cipher engines
	// ///////////////////////////////////////////////////////
	private BlockCipher cipher = new AESEngine();
	/**
	 * A separate engine because the tweak is always encrypted, while cipher runs in whichever
	 * direction was requested.
	 */
	private BlockCipher tweakCipher = new AESEngine();

	// ///////////////////////////////////////////////////////
	// Cipher state
	// ///////////////////////////////////////////////////////
	private byte[] tweak = new byte[BLOCK_SIZE];
	/**
	 * Encrypted GOB number, cached for current_gob. A current_gob of -1 forces the first
	 * computeTweak call to fill it.
	 */
	private byte[] encryptedGob = new byte[BLOCK_SIZE];
	private long current_gob = -1l;
	private byte[] alpha = new byte[BLOCK_SIZE];
	private int current_block = -1;

	// ///////////////////////////////////////////////////////
	// Cipher buffers
	// ///////////////////////////////////////////////////////
	private byte[] buffer = new byte[BLOCK_SIZE];

	// ///////////////////////////////////////////////////////
	// Cipher input
	// ///////////////////////////////////////////////////////
	private long gob_index = 0;

	public static XtsAesCipher slice(long sliceIndex) {
		return new XtsAesCipher().withSliceIndex(sliceIndex);
	}

	public XtsAesCipher withSliceIndex(long sliceIndex) {
		this.gob_index = sliceIndex;
		return this;
	}

	@Override
	protected void getResult() {
		// Keys of 16 bytes or fewer are rejected. The same key bytes initialise both engines
		// below.
		if (this.key == null || key.length <= BLOCK_SIZE)
			throw new RuntimeException("Cipher key not set or too small.");
		if (this.data.size() <= 0)
			throw new RuntimeException("Cipher data were not setup properly.");

		Log.v(LogUtil.getTag(), "Key length: " + this.key.length);

		try {
			// Initialize
			this.reset();
			KeyParameter keyParam = new KeyParameter(this.key);
			this.cipher.init(encrypt, keyParam);
			// Always true, because XTS decryption still encrypts the tweak.
			this.tweakCipher.init(true, keyParam);

			// Run cipher
			byte[] enc = this.process(this.data.toByteArray(), this.gob_index,
					0, this.encrypt.booleanValue());
			outputStream.write(enc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void reset() {
		this.cipher.reset();
		this.current_block = -1;
		this.current_gob = -1;
		for (int i = 0; i < BLOCK_SIZE; i++)
			this.alpha[i] = this.buffer[i] = this.tweak[i] = this.encryptedGob[i] = 0;
		// Alpha is big-endian, with byte 0 most significant. It starts at 2, so block 0 already
		// carries one doubling.
		this.alpha[BLOCK_SIZE - 1] = 2;
	}

	public int getOutputSize(final int len) {
		if (len <= 0)
			return 0;
		// Inputs longer than one block keep their length through ciphertext stealing. One block or
		// less takes the size the CBC helper reports, and process trims any excess.
		return len <= BLOCK_SIZE ? AesCipher.cbc().getOutputSize(len) : len;
	}

	@SuppressWarnings("unused")
	private byte[] process(final byte[] in, final long gob,
			final int block_index, final boolean encrypt) throws Exception {
		// Sanity check
		if (in == null || in.length == 0)
			throw new IllegalArgumentException(
					"Cannot process null/empty input!");

		// Prepare buffer to store the result
		final int output_size = this.getOutputSize(in.length);
		byte[] out = new byte[output_size];
		int processed_size = this.process(in, 0, in.length, out, 0, gob,
				block_index, encrypt);
		// The SIC path for a short single block can write fewer bytes than were reserved, so the
		// array is cut to what was written.
		if (processed_size > 0 && processed_size < output_size) {
			// Trim the output to the size actually processed.
			Log.d(LogUtil.getTag(), " >>> Processed size " + processed_size
					+ " < output buffer size " + output_size);
			byte[] tmp = new byte[processed_size];
			System.arraycopy(out, 0, tmp, 0, processed_size);
			out = tmp;
		}
		Log.v(LogUtil.getTag(), " >>> Input: " + in.length + " bytes");
		Log.v(LogUtil.getTag(), " >>> Output: " + out.length + " bytes");
		return out;
	}

	@SuppressWarnings("unused")
	private int process(final byte[] in, final int in_offset, int in_length,
			byte[] out, final int out_offset, final long gob,
			final int block_index, final boolean encrypt) throws Exception {
		// Sanity check.
		if (in == null || in.length == 0 || out == null || out.length == 0
				|| in_offset < 0 || in_offset >= in.length || out_offset < 0
				|| out_offset > out.length
				|| in_offset + in_length > in.length)
			throw new IllegalArgumentException("Invalid input/output buffer!");
		if (gob < 0 || block_index < 0)
			throw new IllegalArgumentException(
					"GOB/Block index cannot be negative!");

		// Clamp the length to the input available after the offset.
		if (in.length - in_offset <= in_length)
			in_length = in.length - in_offset;

		// Check the requirement of the output buffer.
		final int output_size = this.getOutputSize(in_length);
		if (out.length - out_offset < output_size)
			throw new RuntimeException("Insufficient output buffer size.");

		Log.v(LogUtil.getTag(),
				String.format(" >>> processing %d bytes, gob=%d, bi=%d, outputSize=%d", in.length, gob, block_index, output_size));

		// For example, 40 bytes give 3 blocks and final_block_len = (39 % 16) + 1 = 8. 32 bytes
		// give 2 blocks and 16.
		final int num_blocks = (in_length + BLOCK_SIZE - 1) / BLOCK_SIZE;

		final int final_block_len = ((in_length - 1) % BLOCK_SIZE) + 1;

		// With only ONE block there is no previous block for ciphertext
		// stealing, so a partial block falls back to AES SIC.
		if (num_blocks == 1) {
			// A lone partial block is accepted only at block 0, since stealing cannot reach a
			// block from an earlier call.
			if (block_index != 0 && final_block_len != BLOCK_SIZE)
				throw new IllegalArgumentException("XTS mode requires the last block to be processed together with the second last.");
			Log.v(LogUtil.getTag(), "V2 cipher mode.");
			
			// Input shorter than one block is handled by AES SIC.
			if (final_block_len != BLOCK_SIZE) {
				byte[] encrypted_data = AesCipher.sic().withKey(key).forEncryption(encrypt).withData(in, in_offset, in_length).asBytes();
				System.arraycopy(encrypted_data, 0, out, out_offset, encrypted_data.length);
				return encrypted_data.length;
			}
		}

		Log.v(LogUtil.getTag(), " >>> Processing multiple blocks.");

		// Process the data.
		int bi = block_index;
		long g = gob;
		int block_offset = 0;
		// Only whole blocks run here. For 40 bytes, offsets 0 and 16 are processed and
		// block_offset stops at 32, leaving 8 bytes for stealing.
		while (block_offset <= in_length - BLOCK_SIZE) {
			// One subtraction per block, so a sequential run moves from block 32767 of GOB g to
			// block 0 of GOB g+1.
			if (bi >= NUM_BLOCKS) {
				// The offset exceeds the NUM_BLOCKS limit, advance to the next GOB.
				bi -= NUM_BLOCKS;
				g++;
			}
			processBlock(in, in_offset + block_offset, out, out_offset
					+ block_offset, this.computeTweak(g, bi));
			block_offset += BLOCK_SIZE;
			bi++;
		}

		// If all blocks are processed, we are done.
		if (block_offset >= in_length)
			return output_size;

		// Ciphertext-stealing for the trailing partial block
		final byte[] last_block = new byte[BLOCK_SIZE];
		// The stolen block is the partial tail of the input, padded with the last rem bytes of the
		// previous output block.
		System.arraycopy(in, in_offset + block_offset, last_block, 0, final_block_len);
		int rem = BLOCK_SIZE - final_block_len;
		for (int i = 0; i < rem; i++)
			last_block[final_block_len + i] = out[out_offset + block_offset - rem + i];

		final byte[] last_block_out = new byte[BLOCK_SIZE];
		// this.tweak still holds the tweak computed for the last whole block of the loop.
		processBlock(last_block, 0, last_block_out, 0, this.tweak);

		int final_blockpos = out_offset + block_offset;
		int lastblockpos = final_blockpos - BLOCK_SIZE;

		// Swap step. For 40 bytes, out[16..32) receives last_block_out and out[32..40) receives
		// the old out[16..24).
		System.arraycopy(out, lastblockpos, this.buffer, 0, BLOCK_SIZE);
		System.arraycopy(last_block_out, 0, out, lastblockpos, BLOCK_SIZE);
		System.arraycopy(this.buffer, 0, out, final_blockpos, final_block_len);
		return output_size;
	}

	/**
	 * Computes the tweak value for a block in a GOB.
	 * 
	 * @param gob
	 *            The GOB number
	 * @param block_index
	 *            Index of the block within the GOB, ranging from 0 to 32767
	 * @return the tweak for the block
	 */
	private byte[] computeTweak(final long gob, final int block_index) throws Exception {
		if (gob < 0 || block_index < 0)
			throw new IllegalArgumentException();

		// Only calculate a new encryptedGob when there is a GOB change.
		if (gob != this.current_gob) {
			for (int i = 0; i < this.buffer.length; i++)
				this.buffer[i] = 0;
			// The GOB number is written little-endian into bytes 0..7, with bytes 8..15 left at
			// zero, and is encrypted once per GOB.
			for (int i = 0; i < Long.SIZE/Byte.SIZE; i++)
				this.buffer[i] = (byte)((gob >> (i*Byte.SIZE)) & 0xFFL);
			// Encrypt the GOB number so it can be used when encrypting a block.
			tweakCipher.processBlock(this.buffer, 0, this.encryptedGob, 0);
			this.current_gob = gob;
		}
		
		// Sequential calls need a single doubling. Otherwise alpha is rebuilt with block_index
		// doublings, so block 3 gives 2·2³ = 0x10 in the last byte. Block 0 always takes the
		// rebuild path.
		if (block_index != 0 && block_index - this.current_block == 1)
			// Conveniently handling the next block in the same GOB
			this.multiplyByTwo(this.alpha);
		else {
			// Reset alpha and advance it to the requested block, since the
			// block index is not sequential.
			for (int i = 0; i < BLOCK_SIZE - 1; i++)
				this.alpha[i] = 0;
			this.alpha[BLOCK_SIZE - 1] = 2;
			for (int i = 0; i < block_index; i++)
				this.multiplyByTwo(this.alpha);
		}

		this.current_block = block_index;
		for (int i = 0; i < BLOCK_SIZE; i++) {
			this.tweak[i] = (byte) (this.alpha[i] ^ this.encryptedGob[i]);
		}

		// This is the shared this.tweak array, which the next call overwrites.
		return tweak;
	}

	/** Galois field reduction constant */
	private static final int gfReductionConstant = 0x87;

	/**
	 * Multiplies by x in GF(2^128) with byte 0 most significant. A bit falling out of byte 0 is
	 * folded back by XORing 0x87 into the last byte, so 80 00..00 becomes 00..00 87.
	 */
	private void multiplyByTwo(final byte[] cache) {
		if (cache == null || cache.length != BLOCK_SIZE)
			throw new IllegalArgumentException();

		final boolean carry = (cache[0] & 0x80) > 0;
		for (int i = 0; i < cache.length - 1; i++) {
			cache[i] <<= 1;
			if ((cache[i + 1] & 0x80) > 0)
				cache[i]++;
		}
		cache[cache.length - 1] <<= 1;
		if (carry)
			cache[cache.length - 1] ^= gfReductionConstant;
	}

	/**
	 * Tweak XOR, AES, tweak XOR. Both offsets need 16 bytes of room, and a failure surfaces as
	 * "Block processing error." This.buffer is scratch here, so neither data nor tweak may be that
	 * array.
	 */
	private int processBlock(final byte[] data, final int in_offset,
			final byte[] data_out, final int out_offset, final byte[] tweak)
			throws Exception {
		if (data == null || data_out == null || tweak == null
				|| tweak.length <= 0)
			throw new IllegalArgumentException("Cannot process empty data block.");

		if (in_offset < 0 || out_offset < 0 || in_offset >= data.length
				|| out_offset >= data_out.length)
			throw new IllegalArgumentException("Invalid data offset.");
		
		try {

			// XOR the input with the tweak, storing the result in the buffer
			for (int i = 0; i < BLOCK_SIZE; i++)
				this.buffer[i] = (byte)((data[in_offset+i] ^ tweak[i]) & 0xFF);

			// Run the block cipher
			int r = this.cipher.processBlock(this.buffer, 0, data_out, out_offset);

			// XOR the output with the tweak
			for (int i = 0; i < BLOCK_SIZE; i++)
				data_out[out_offset+i] = (byte)((data_out[out_offset+i] ^ tweak[i]) & 0xFF);
			
			return r;

		} catch (final Exception e) {
			throw new RuntimeException("Block processing error.", e);
		}
	}
}
