/*
 * Converts and validates UUID strings. The validate methods use BaseUtil.validateString with
 * TextUtil's UUID and TimeUUID predicates. The converters log a parse failure; they then either
 * throw a ServiceException with the given error or return null when no error is given.
 */
package com.ralvadex.ws.client.utils;

import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Request;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Helper methods for UUID and TimeUUID.
 *
 */
public class UuidUtil extends BaseUtil {
    
    public static void validateTimeUuid(@NotNull Request request, @NotNull String field, @NotNull ServiceError error, boolean required)
            throws ServiceException {
        validateString(request, field, TextUtil.timeuuidPredicate(), error, required);
    }

    public static void validateUuid(@NotNull Request request, @NotNull String field, @NotNull ServiceError error, boolean required)
            throws ServiceException {
        BaseUtil.validateString(request, field, TextUtil.uuidPredicate(), error, required);
    }


    /**
     * UUID.fromString throws on malformed text and on null, and both cases are caught here. A null
     * return therefore signals failure only when error is null.
     */
    public static UUID getUUIDfromString(String uuidStr, ServiceError error) throws ServiceException {
        try {
            UUID uuid = UUID.fromString(uuidStr);
            return uuid;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "String is not a valid UUID: " + uuidStr);
            if (error != null) {
                throw new ServiceException(error);
            }
            return null;
        }
    }

    /**
     * The conversion is all-or-nothing: one bad string discards the whole set. Inputs that parse
     * to the same UUID, such as the same value written in upper and lower case, collapse into one
     * entry. An empty input gives an empty set.
     */
    public static Set<UUID> getUUIDfromStrings(@NotNull Set<String> uuidStrings, ServiceError error) throws ServiceException {
        try {
            Set<UUID> uuid = new HashSet<> ();
            for (String str: uuidStrings) {
                uuid.add(UUID.fromString(str));
            }
            return uuid;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Some string is not a valid UUID");
            if (error != null) {
                throw new ServiceException(error);
            }
            return null;
        }
    }

}
