/*
 * Wraps a Double field with value equality and a text form.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;

public class DoubleProperty extends Property<Double> {

    public DoubleProperty(Model model, String fieldName) {
        super(model, fieldName, Double.class);
    }

    @Override
    public String toString() {
        Double value = get();
        // Returns a real null, not the text "null", when the value is absent, unlike LongProperty.
        return (value == null) ? null : Double.toString(value);
    }

    public boolean equals(Double value) {
        return super.equalsValue(value);
    }
}
