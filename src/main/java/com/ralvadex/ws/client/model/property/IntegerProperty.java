/*
 * Wraps an Integer field with value equality and a text form.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;

public class IntegerProperty extends Property<Integer> {

    public IntegerProperty(Model model, String fieldName) {
        super(model, fieldName, Integer.class);
    }

    @Override
    public String toString() {
        Integer value = get();
        // An absent value yields null rather than the string "null". equals(Integer) is false for
        // a null argument.
        return (value == null) ? null : Integer.toString(value);
    }

    public boolean equals(Integer value) {
        return super.equalsValue(value);
    }
}
