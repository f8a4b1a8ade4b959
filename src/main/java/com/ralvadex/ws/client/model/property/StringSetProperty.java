/*
 * Views a field as a set of strings, passing a TypeReference so the element type reaches the
 * model's conversion.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Set;

public class StringSetProperty extends Property<Set<String>> {

    public StringSetProperty(Model model, String fieldName) {
        super(model, fieldName, new TypeReference<Set<String>>() {
        });
    }

    public boolean isEmpty() {
        Set<String> v = get();
        // Absent and empty sets both count as empty.
        return (v == null) || v.isEmpty();
    }
}
