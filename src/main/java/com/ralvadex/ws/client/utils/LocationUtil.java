/*
 * Checks "latitude, longitude" text with a regular expression, and exposes that check as a
 * predicate for BaseUtil-style validation.
 */
package com.ralvadex.ws.client.utils;

import com.ralvadex.util.Predicate;
import com.ralvadex.util.TextUtil;

import java.util.regex.Pattern;

/**
 * Helper methods for GPS location.
 *
 */
public class LocationUtil {

    /**
     * Each number needs at least one fractional part. The latitude has at most two whole digits;
     * the longitude allows a leading 1 for three. Whitespace is allowed around the numbers and the
     * comma. For example, "45.5, -120.25" matches but "45, 120" does not.
     */
    public static final String LOCATION_REGEX =
            "^\\s*[-+]?\\d{1,2}(?:\\.\\d+)+\\s*,\\s*[-+]?1?\\d{1,2}(?:\\.\\d+)+\\s*$";

    public static final Pattern LOCATION_PATTERN = Pattern.compile(LOCATION_REGEX);

    public static boolean isValidLocation(String location) {
       // Empty input is rejected before the matcher runs.
       if (TextUtil.isEmpty(location)) {
           return false;
       }
       return LOCATION_PATTERN.matcher(location).matches();
    }

    public static Predicate<String> validLocationPredicate() {
        return new Predicate<String>() {
            @Override
            public boolean of(String item) {
                return isValidLocation(item);
            }
        };
    }

}
