/*
 * Takes no arguments and returns a value of type R.
 */
package com.ralvadex.compat.function;

/**
 * @see java.util.function.Supplier
 */
public interface Supplier<R> {
    R get();
}
