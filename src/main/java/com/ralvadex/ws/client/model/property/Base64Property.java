package com.ralvadex.ws.client.model.property;

import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;

import java.util.Arrays;

public class Base64Property extends StringProperty {
    public Base64Property(Model parent, String fieldName) {
        super(parent, fieldName);
    }

    /**
     * Removes white spaces around the property value. This is required because some human-interactive
     * methods such as email, HTTP proxies may append additional characters.
     */
    @Override
    public String get() {
        String v = super.get();
        return (v == null) ? null : v.trim();
    }

    /**
     * Compares base64 text against the trimmed value. Use equals(byte[]) to compare the decoded
     * content.
     */
    @Override
    public boolean equals(String base64) {
        return super.equalsValue(base64);
    }

    /**
     * Null data is never equal, even when the field is absent.
     */
    public boolean equals(byte[] data) {
        return (data != null) && Arrays.equals(data, asBytes());
    }

    /**
     * Returns the caller's array, not a decoded copy.
     */
    public byte[] set(byte[] data) {
        super.set(TextUtil.asBase64(data));
        return data;
    }

    public byte[] asBytes() {
        return TextUtil.fromBase64(get());
    }
}
