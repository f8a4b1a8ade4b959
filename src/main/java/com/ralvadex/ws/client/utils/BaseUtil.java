/*
 * Holds the generic field check used by the other validators: a request field is tested with a
 * predicate, and the failure is reported through the request's own error handling.
 */
package com.ralvadex.ws.client.utils;

import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.Predicate;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Request;

import javax.validation.constraints.NotNull;

public class BaseUtil {

    /**
     * A field that is present is read as valueType and passed to the predicate. A field that is
     * absent fails only when required is true. The same error code is used for both invalid and
     * missing fields.
     */
    public static <T> void validate(@NotNull Request request, @NotNull String field, @NotNull Class<T> valueType,
																			@NotNull Predicate<T> predicate, @NotNull ServiceError	error, boolean required) throws ServiceException {
        if (request.hasField(field)) {
            if (!predicate.of(request.getFieldAs(field, valueType))) {
                Log.w(LogUtil.getTag(), "Field is not valid: " + field + " with type: " + valueType);
                request.throwError(error);
            }
        } else {
            // Absent and not required passes silently. For example, an unset optional field never
            // reaches the predicate.
            if (required) {
                Log.w(LogUtil.getTag(), "Field is required but missing: " + field);
                request.throwError(error);
            }
        }

    }

    /**
     * A String-typed shortcut, which UuidUtil and AccountUtil call with their own predicates.
     */
    public static void validateString(@NotNull Request request, @NotNull String field,
            @NotNull Predicate<String> predicate, @NotNull ServiceError error, boolean required) throws ServiceException {
        BaseUtil.<String> validate(request, field, String.class, predicate, error, required);
    }
}
