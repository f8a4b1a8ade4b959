/*
 * Accepts a query limit only when it is non-null and positive, both directly and as a predicate.
 * For example, 0 or null fails and 1 passes.
 */
package com.ralvadex.ws.client.utils;

import com.ralvadex.util.Predicate;

/**
 * Helper methods for query.
 *
 */
public class QueryUtil {

    public static boolean isValidLimit(Integer limit) {
       return (limit != null && limit > 0);
    }

    public static Predicate<Integer> validLimitPredicate() {
        return new Predicate<Integer>() {
            @Override
            public boolean of(Integer item) {
                return isValidLimit(item);
            }
        };
    }

}
