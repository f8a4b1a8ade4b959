/*
 * Callback that takes one value of type R and returns nothing.
 */
package com.ralvadex.compat.function;

public interface Consumer<R> {
    void accept(R object);
}
