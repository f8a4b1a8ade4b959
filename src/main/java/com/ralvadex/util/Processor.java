/*
 * Callback that consumes one value and returns nothing.
 */
package com.ralvadex.util;

public interface Processor<T> {
    public void process(T t);
}
