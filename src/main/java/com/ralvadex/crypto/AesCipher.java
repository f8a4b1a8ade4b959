/*
 * Encrypts or decrypts with AES using the inherited key, IV, direction flag and buffered input,
 * and writes the result to the inherited output stream. cbc() builds a CBC block cipher with PKCS7
 * padding. sic() passes a SICBlockCipher, which is a StreamBlockCipher, so the more specific
 * stream constructor is chosen and counter mode runs byte by byte without padding. getResult
 * checks that state, then routes to processBytes or processBlocks. Each of those initializes the
 * engine with the key and an IV sized to the block.
 */
package com.ralvadex.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AesCipher extends Cipher {

    private BufferedBlockCipher blockCipher = null;

    // Some stream ciphers do not use blocks, which forbid result from using BufferedBlockCipher class.
    private StreamBlockCipher streamCipher = null;

    /**
     * 32 bytes is AES-256; getResult rejects any key shorter than MIN_KEY_SIZE, which is 16 bytes.
     */
    public static final int DEFAULT_KEY_SIZE = 32;
    public static final int MIN_KEY_SIZE = 16;
    public static final int BLOCK_SIZE = 16;


    /**
     * Create a randomized IV of a length of AES block size.
     */
    public static byte[] randomIV() {
        return KeyGen.random(BLOCK_SIZE);
    }

    public static AesCipher cbc() {
        BlockCipher bc = new AESEngine();
        CBCBlockCipher cbc = new CBCBlockCipher(bc);
        return new AesCipher(cbc);
    }

    public static AesCipher sic() {
        BlockCipher bc = new AESEngine();
        SICBlockCipher sic = new SICBlockCipher(bc);
        return new AesCipher(sic);
    }

    private AesCipher(final BlockCipher bc) {
        PKCS7Padding padding = new PKCS7Padding();
        blockCipher = new PaddedBufferedBlockCipher(bc, padding);
    }

    private AesCipher(final StreamBlockCipher sc) {
        streamCipher = sc;
    }

    /**
     * Return the maximum possible output size.
     * Without a block cipher, the output size equals the input size.
     */
    public int getOutputSize(int inputLen) {
        return (blockCipher != null) ? blockCipher.getOutputSize(inputLen) : inputLen;
    }

    @Override
    protected void getResult() {
        if (blockCipher == null && streamCipher == null) {
            throw new RuntimeException("Internal cipher not initialized.");
        }

        // Only a lower bound is checked here. A length AES does not accept, such as 20 bytes,
        // fails later in init and surfaces as a RuntimeException.
        if (key == null || key.length < MIN_KEY_SIZE) {
            throw new RuntimeException("Cipher key not set or too small.");
        }

        // encrypt must be set to true or false, and at least one byte must be buffered; empty
        // input is rejected before any cipher work.
        if ((encrypt == null) || (data.size() <= 0)) {
            throw new RuntimeException("Cipher data were not setup properly.");
        }

        if (streamCipher != null) {
            processBytes();
        } else {
            processBlocks();
        }
    }

    private ParametersWithIV getInitParams(int blockSize) {
        KeyParameter params = new KeyParameter(key);

        // Builds a zeroed IV of exactly the engine's block size, then copies in the IV that was
        // set. A shorter IV is zero-padded (8 bytes leave bytes 8 to 15 zero), a longer one is cut
        // to the block size, and with no IV set all zeros are used.
        byte[] iv = new byte[blockSize];
        for (int k = 0; k < blockSize; k++) {
            iv[k] = 0;
        }
        if (this.iv != null) {
            int length = (this.iv.length <= blockSize) ? this.iv.length : blockSize;
            for (int i = 0; i < length; i++) {
                iv[i] = this.iv[i];
            }
        }

        return new ParametersWithIV(params, iv);
    }

    private void processBytes() {
        try {
            streamCipher.init(encrypt, getInitParams(streamCipher.getBlockSize()));

            // Counter mode maps each input byte to one output byte, so the output length equals
            // the input length.
            byte[] dataIn = data.toByteArray();
            for (byte dataIn1 : dataIn) {
                outputStream.write(streamCipher.returnByte(dataIn1));
            }
        } catch (Exception e) {
            // Any failure, including a rejected key length, is rethrown wrapped in a
            // RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void processBlocks() {
        try {
            blockCipher.init(encrypt, getInitParams(blockCipher.getBlockSize()));
            // The buffer is sized for the worst case; for example, encrypting 16 bytes needs 32,
            // because PKCS7 adds a full padding block.
            byte[] dataOut = new byte[blockCipher.getOutputSize(data.size())];

            byte[] msg = data.toByteArray();
            int outLen = blockCipher.processBytes(msg, 0, data.size(), dataOut, 0);
            // doFinal flushes the last block and either adds padding (encrypt) or checks and
            // strips it (decrypt), so outLen can be smaller than the buffer.
            outLen += blockCipher.doFinal(dataOut, outLen);

            outputStream.write(dataOut, 0, outLen);         // Write dataOut may have extra chars.
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
