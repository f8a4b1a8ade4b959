/*
 * Wraps a Long field with value equality and a text form.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;

public class LongProperty extends Property<Long> {

    public LongProperty(Model model, String fieldName) {
        super(model, fieldName, Long.class);
    }

    public boolean equals(Long value) {
        return super.equalsValue(value);
    }

    @Override
    public String toString() {
        Long value = get();
        // Prints the literal text "null" for an absent value, whereas IntegerProperty and
        // DoubleProperty return null.
        return (value == null) ? "null" : Long.toString(value);
    }
}
