/*
 * Keeps named values as a string-to-string map; the typed add and get helpers store numbers and
 * booleans as text and parse them back on read. The entries map, reached through getEntries and
 * setEntries, is the only state, and the other public methods are marked @JsonIgnore.
 * add(Metadata, boolean) merges another instance's entries into this one.
 */
package com.ralvadex.data;

import android.text.TextUtils;
import android.util.Pair;

import com.ralvadex.util.TextUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores arbitrary metadata for various applications
 */
public class Metadata {
    /**
     * Stores key-value pairs
     */
    protected Map<String, String> entries;

    public Metadata() {
        // A HashMap gives no fixed key order, so keys(), values() and toString() list entries in
        // no particular order.
        entries = new HashMap<>();
    }

    @JsonIgnore
    public void add(Pair<String, String> mdEntry) {
        if (mdEntry == null) {
            throw new IllegalArgumentException("Cannot add null pairs.");
        }
        // Neither member of the pair is checked, so a null first or second goes into the map as
        // given.
        entries.put(mdEntry.first, mdEntry.second);
    }

    @JsonIgnore
    public void add(String key, String value) {
        // Key and value must both pass TextUtil.isEmpty; the numeric and boolean overloads check
        // only the key, because their converted text is never empty.
        if (TextUtil.isEmpty(key) || TextUtil.isEmpty(value)) {
            throw new IllegalArgumentException("Cannot add null entries.");
        }
        entries.put(key, value);
    }

    @JsonIgnore
    public void add(String key, long value) {
        if (TextUtil.isEmpty(key)) {
            throw new IllegalArgumentException("Cannot add null entries.");
        }
        entries.put(key, Long.toString(value));
    }

    @JsonIgnore
    public void add(String key, int value) {
        if (TextUtil.isEmpty(key)) {
            throw new IllegalArgumentException("Cannot add null entries.");
        }
        entries.put(key, Integer.toString(value));
    }

    @JsonIgnore
    public void add(String key, boolean value) {
        if (TextUtil.isEmpty(key)) {
            throw new IllegalArgumentException("Cannot add null entries.");
        }
        entries.put(key, Boolean.toString(value));
    }

    @JsonIgnore
    public void add(Metadata other, boolean shouldOverwrite) {
        if (other == null) {
            // nothing to do
            return;
        }
        for (String k : other.keys()) {
            // An existing key is kept unless shouldOverwrite is set: merging {a=2, b=3} into {a=1}
            // gives {a=1, b=3} with false and {a=2, b=3} with true.
            if (shouldOverwrite || !this.contains(k)) {
                entries.put(k, other.get(k));
            }
        }
    }


    @JsonIgnore
    public Set<String> keys() {
        return entries.keySet();
    }

    @JsonIgnore
    public Collection<String> values() {
        return entries.values();
    }

    @JsonIgnore
    public String get(String key) {
        return entries.get(key);
    }

    /**
     * Attempts conversion to integer, otherwise 0 (default)
     */
    @JsonIgnore
    public int getInt(String key) {
        String value = entries.get(key);
        if (TextUtil.isEmpty(value)) {
            return 0;
        } else {
            // Only a missing or empty value yields 0; text such as "abc" or "3000000000" makes
            // Integer.parseInt throw NumberFormatException.
            return Integer.parseInt(value);
        }
    }

    /**
     * Attempts conversion to long, otherwise 0L (default)
     */
    @JsonIgnore
    public long getLong(String key) {
        String value = entries.get(key);
        if (TextUtil.isEmpty(value)) {
            return 0L;
        } else {
            return Long.parseLong(value);
        }
    }

    @JsonIgnore
    public boolean getBoolean(String key) {
        String value = entries.get(key);
        if (TextUtil.isEmpty(value)) {
            return false;
        } else {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored
            // "yes" or "1" reads as false.
            return Boolean.parseBoolean(value);
        }
    }

    @JsonIgnore
    public boolean contains(String key) {
        // A null or empty key counts as absent even if add(Pair) or setEntries put such a key in
        // the map.
        if (key == null || TextUtils.isEmpty(key)) {
            return false;
        }
        return entries.containsKey(key);
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("Metadata (").append(entries.size()).append("):\n");
        for (String k : entries.keySet()) {
            String v = entries.get(k);
            buff.append("\t").append(k).append(" = ").append(v).append("\n");
        }
        return buff.toString();
    }

    /**
     * Returns the size of the metadata map
     */
    public int size() {
        return entries.size();
    }

    /***********************************************************************
     * Getters/ Setters
     ***********************************************************************/

    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        // The map is kept by reference, so later adds write into the caller's map.
        this.entries = entries;
    }
}
