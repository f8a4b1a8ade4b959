package com.ralvadex.cloak;

/**
 * Where one block of a .clk file lies. ClkFile writes each block as 1 type byte, 8 length bytes,
 * then the data, and on reading records here the offset of the type byte, the type and the data
 * length. Readers reopen the file and skip to getDataOffset() to read getLength() bytes, as the
 * data of encrypted and preview blocks is not kept in memory.
 */
public class ClkDataBlock {
    /**
     * Type byte plus the 8-byte length that precede the data of every block.
     */
    private static final long HEADER_SIZE = 1 + 8;

    private ClkBlockType type;
    private long offset;
    private long length;

    public void setType(ClkBlockType type) {
        this.type = type;
    }

    /**
     * @param offset position of the block's type byte from the start of the file
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Length of the block's data, without its 9-byte header.
     */
    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Position of the block's first data byte from the start of the file: a block whose type byte
     * is at 5 has its data at 14.
     */
    public long getDataOffset() {
        return this.offset + HEADER_SIZE;
    }
}
