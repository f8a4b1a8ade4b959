/*
 * Content kinds text, image, pdf, clk and txt_file as string constants. The private constructor
 * keeps these five as the only instances, and valueOf looks up a name among them.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class ContentType extends StringEnum {

    public static final ContentType TEXT = new ContentType("text");
    public static final ContentType IMAGE = new ContentType("image");
    public static final ContentType PDF = new ContentType("pdf");
    public static final ContentType CLK = new ContentType("clk");
    public static final ContentType TXT_FILE = new ContentType("txt_file");

    /**
     * Declared after the five constants, so every slot holds an instance when the class
     * initialises.
     */
    private static final ContentType[] values = {
            TEXT,
            IMAGE,
            PDF,
            CLK,
            TXT_FILE
    };

    private ContentType(String value) {
        super(value);
    }

    public static ContentType valueOf(String name) {
        return valueOf(name, values);
    }
}
