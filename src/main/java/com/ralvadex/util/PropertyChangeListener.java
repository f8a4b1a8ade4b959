/*
 * Callback that receives a named property's new value.
 */
package com.ralvadex.util;

public interface PropertyChangeListener {
    public void propertyChanged(String property, Object value);
}
