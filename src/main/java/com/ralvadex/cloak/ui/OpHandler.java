/*
 * Runtime-retained annotation holding an array of strings, readable by reflection.
 */
package com.ralvadex.cloak.ui;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface OpHandler {
    String[] value();
}
