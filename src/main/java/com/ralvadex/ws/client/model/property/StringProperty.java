/*
 * Adds read-time normalization to a string field. trim() and lower()/upper() set flags at
 * declaration, and get() applies them to each value it returns while the model keeps the raw text.
 * Length, emptiness, the equality checks, URI parsing and toString all read through get(), so they
 * see the normalized form.
 */
package com.ralvadex.ws.client.model.property;

import android.net.Uri;

import com.ralvadex.util.StringEnum;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;

import java.util.Locale;

public class StringProperty extends Property<String> {

    private static final int LOWER_CASE = 1;
    private static final int UPPER_CASE = 2;

    private boolean trim = false;
    /**
     * Only one case conversion applies: calling lower() then upper() leaves upper in force,
     * because the later call overwrites the mode.
     */
    private int convertCase = 0;

    public StringProperty(Model model, String fieldName) {
        super(model, fieldName, String.class);
    }

    public StringProperty trim() {
        this.trim = true;
        return this;
    }

    public StringProperty lower() {
        this.convertCase = LOWER_CASE;
        return this;
    }

    public StringProperty upper() {
        this.convertCase = UPPER_CASE;
        return this;
    }

    /**
     * Returns the value, trimmed and case-converted as configured.
     */
    @Override
    public String get() {
        // Only the returned copy is normalized; the stored value stays raw. Trimming runs before
        // case conversion, and case conversion is locale-independent.
        String v = super.get();
        if (v == null) return null;
        if (this.trim) v = v.trim();
        switch (convertCase) {
            case LOWER_CASE:
                v = v.toLowerCase(Locale.ROOT);
                break;
            case UPPER_CASE:
                v = v.toUpperCase(Locale.ROOT);
                break;
        }
        return v;
    }

    public int length() {
        String v = get();
        return (v == null) ? 0 : v.length();
    }

    /**
     * Null or empty input is ignored and returns null, leaving any existing value in place.
     */
    public String setIfNotEmpty(String utf8) {
        if (!TextUtil.isEmpty(utf8)) {
            this.set(utf8);
            return utf8;
        } else {
            return null;
        }
    }

    public String set(StringEnum value) {
        return super.set((value == null) ? null : value.toString());
    }

    /**
     * Ignores case, e.g. a stored " Active " on a trimmed property becomes "Active" and matches an
     * enum whose toString is "ACTIVE".
     */
    public boolean equals(StringEnum value) {
        return (value != null) && (this.equalsIgnoreCase(value.toString()));
    }

    /**
     * An exact match against the normalized value; a null argument gives false.
     */
    public boolean equals(String utf8) {
        return super.equalsValue(utf8);
    }

    public boolean equalsIgnoreCase(String utf8) {
        return (utf8 != null) && utf8.equalsIgnoreCase(this.get());
    }

    public boolean isEmpty() {
        String v = get();
        // A whitespace-only value counts as empty only when trim() is configured.
        return (v == null) || v.isEmpty();
    }

    public Uri asUri() {
        String v = get();
        return (v == null) ? null : Uri.parse(v);
    }

    @Override
    public String toString() {
        return get();
    }
}
