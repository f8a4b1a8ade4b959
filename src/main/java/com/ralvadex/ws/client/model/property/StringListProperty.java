/*
 * Views a field as a list of strings, passing a TypeReference so the element type reaches the
 * model's conversion.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class StringListProperty extends Property<List<String>> {

    public StringListProperty(Model model, String fieldName) {
        super(model, fieldName, new TypeReference<List<String>>() {
        });
    }

    public boolean isEmpty() {
        List<String> v = get();
        // Absent and empty lists both count as empty.
        return (v == null) || v.isEmpty();
    }
}
