package com.ralvadex.ws.client.model.property;

import com.ralvadex.compat.function.Supplier;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;

import java.util.UUID;

/**
 * Stored and compared as text; get() trims the surrounding whitespace.
 */
public class UuidProperty extends Property<String> {

    public UuidProperty(Model model, String fieldName) {
        super(model, fieldName, String.class);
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
     * supports value set as either string or java.util.UUID
     */
    public void set(UUID uuid) {
        super.set((uuid == null) ? null : uuid.toString());
    }

    /**
     * Returns null for unparsable text as well as for an absent field, so callers cannot tell the
     * two apart.
     */
    public UUID asUuid() {
        String uuid = get();
        if (uuid == null) return null;

        try {
            return UUID.fromString(uuid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Also throws when the text is present but not a valid UUID.
     */
    public <X extends Throwable> UUID asUuidOrThrow(Supplier<? extends X> exceptionSupplier) throws X {
        UUID uuid = asUuid();
        if (uuid == null) throw exceptionSupplier.get();
        return uuid;
    }

    /**
     * Compared against the trimmed text, not the parsed UUID.
     */
    public boolean equals(String uuidStr) {
        return TextUtil.equal(uuidStr, get());
    }

    public boolean equals(UUID uuid) {
        return TextUtil.equal(uuid, get());
    }

    @Override
    public String toString() {
        return get();
    }
}
