/*
 * Wraps a Boolean field with value equality and true/false checks.
 */
package com.ralvadex.ws.client.model.property;

import com.ralvadex.ws.client.model.common.Model;

public class BooleanProperty extends Property<Boolean> {

    public BooleanProperty(Model parent, String fieldName) {
        super(parent, fieldName, Boolean.class);
    }

    public boolean equals(Boolean b) {
        return super.equalsValue(b);
    }

    /**
     * Compares by reference against the Boolean constants, so an absent or null value makes both
     * isTrue and isFalse return false.
     */
    public boolean isTrue() {
        return get() == Boolean.TRUE;
    }

    public boolean isFalse() {
        return get() == Boolean.FALSE;
    }
}
