package com.ralvadex.ws.client.utils;

import com.ralvadex.util.Predicate;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Request;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * Helper methods for account.
 *
 */
public class AccountUtil {

    /**
     * Default account name.
     */
    public static final String DEFAULT_ACCOUNT = "default";

    /**
     * System account name.
     */
    public static final String SYSTEM_ACCOUNT = "system";

    /**
     * Total length is 6 to 256 characters: one letter or digit, then 4 to 254 of letters, digits
     * or '-', then one letter or digit. So '-' can only appear inside.
     */
    public static final String NAME_REGEX = "^[a-z0-9][a-z0-9\\-]{4,254}[a-z0-9]$";

    public static final Pattern NAME_PATTERN = Pattern.compile(NAME_REGEX, Pattern.CASE_INSENSITIVE);

    public static boolean isValidName(String account) {
       if (TextUtil.isEmpty(account)) {
           return false;
       }
       return NAME_PATTERN.matcher(account).matches();
    }


    public static Predicate<String> validNamePredicate() {
        return new Predicate<String>() {
            @Override
            public boolean of(String item) {
                return isValidName(item);
            }
        };
    }

    /**
     * Normalize account name, for example:
     * <p><pre>
     * "Cloak_App  *  S#&/.,$ Name" => "cloakapp-s-name"
     * "Test@Example.com" => "test-examplecom"
     * "+/ -" => invalid, throws exception.
     * </pre>
     *
     * @param name Account name to normalize.
     * @return Normalized name.
     * @throws IllegalArgumentException If account name is invalid.
     */
    public static String normalizeName(String name) {
        // name must not be null, because trim() runs before the emptiness check.
        name = name.trim().toLowerCase(Locale.ROOT);
        if (TextUtil.isEmpty(name)) {
            throw new IllegalArgumentException("Invalid account name.");
        }

        // 1. Remove punctuation characters in name.
        // 2. Replace each run of whitespace, '-', '@' and '+' with a single '-'.

	    String res = name
                .replaceAll("[\\.,;!#$%^&*()<>/?\\\\|=_]", "")
	            .replaceAll("[\\s\\-@+]+", "-");

        // Leftover characters outside both sets, or a leading or trailing '-' (e.g. "@abc" gives
        // "-abc"), fail here. "+/ -" becomes "-" and throws.
        if (!isValidName(res)) {
            throw new IllegalArgumentException("Invalid account name.");
        }

        return res;
    }

    /**
     * name is the request field to look up, not the account name itself.
     */
    public static void validateAccountName(Request request, String name, boolean required) throws ServiceException {
        BaseUtil.validateString(request, name, validNamePredicate(), ServiceError.INVALID_ACCOUNT_NAME, required);
    }

    public static boolean isDefault(@NotNull String account) {
        return TextUtil.equal(account, DEFAULT_ACCOUNT);
    }

}
