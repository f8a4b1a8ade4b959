/*
 * Wraps a License field, comparing licenses by id and rendering the value as JSON text.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.crypto.License;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;

public class LicenseProperty extends Property<License> {

    public LicenseProperty(Model model, String fieldName) {
        super(model, fieldName, License.class);
    }

    @Override
    public License get() {
        License value = super.get();
        return (value == null) ? null : value;
    }

    @Override
    public License set(License value) {
        return super.set((value == null) ? null : value);
    }


    /**
     * Two licenses match when both are non-null and TextUtil.equal holds on their ids. All other
     * License fields are ignored.
     */
    public boolean equals(License value) {
        License current = get();
        return (value != null) && (current != null) && TextUtil.equal(value.getId(), current.getId());
    }

    @Override
    public String toString() {
        // Serializes the current value through JsonUtil, which receives null when the field is
        // absent.
        return JsonUtil.toJsonString(get());
    }
}
