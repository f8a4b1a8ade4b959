/*
 * Names the four kinds of block in a .clk file, and each constant's int is the type byte that
 * ClkFile writes and reads back.
 */
package com.ralvadex.cloak;

public enum ClkBlockType {
    ENCRYPTED_DATA(0),
    METADATA(1),
    LICENSE(2),
    PREVIEW(3);
    
    private static ClkBlockType[] values = {ENCRYPTED_DATA, METADATA, LICENSE, PREVIEW};
    private final int val;

    private ClkBlockType(int val) {
        this.val = val;
    }

    /**
     * Does a linear search of the cached array, so an unknown byte such as 7 throws a
     * RuntimeException instead of returning null, which aborts ClkFile.parseBlock.
     */
    public static ClkBlockType forValue(int type) {
        ClkBlockType[] all = values;
        int count = all.length;
        for (int i = 0; i < count; i++) {
            ClkBlockType t = all[i];
            if (t.getValue() == type) {
                return t;
            }
        }
        throw new RuntimeException("Invalid block type: " + type);
    }

    public int getValue() {
        return this.val;
    }
}
