/*
 * Views a field as a string-to-string map, passing a TypeReference so the key and value types
 * reach the model's conversion.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class StringMapProperty extends Property<Map<String, String>> {

    public StringMapProperty(Model model, String fieldName) {
        super(model, fieldName, new TypeReference<Map<String, String>>() {
        });
    }

    public boolean isEmpty() {
        Map<String, String> v = get();
        // Absent and empty maps both count as empty.
        return (v == null) || v.isEmpty();
    }
}
