/*
 * Reads OAuth provider definitions from a raw JSON resource and uses them to fetch a user's
 * profile from that provider. The definitions are loaded once into a shared volatile bundle; each
 * provider entry is a map giving user_json_uri and the response keys that hold the email,
 * email_verified and name. getUser looks up the provider and calls its user-info endpoint with a
 * bearer token. getUserResponse maps the JSON reply into an OAuthUser, and every failure along the
 * way is logged and returns null.
 */
package com.ralvadex.oauth;

import android.content.Context;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.util.HttpUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.HttpInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.Set;

public class OAuthUtil {
    /**
     * Guards the one-time load, so concurrent first calls read the resource only once.
     */
    private static final Object lock = new Object();

    /**
     * volatile lets other threads safely read the bundle without locking once it is set; if
     * loading leaves it null, the next call tries again.
     */
    private static volatile JsonBundle providers;

    private static void loadProviders(Context ctx) {
        if (providers == null) {
            synchronized (lock) {
                if (providers == null) {
                    providers = BundleLoader.load(ctx, R.raw.oauth);
                }
            }
        }
    }

    private static Map<String, Object> getProviderInfo(Context ctx, String name) {
        loadProviders(ctx);
        // Null is returned for an empty name, an unknown provider, or a bundle that failed to
        // load.
        if (providers == null || TextUtil.isEmpty(name) || !providers.hasField(name)) {
            Log.w(LogUtil.getTag(), "Providers not loaded or doesn't contain provider: " + name);
            return null;
        }

        Map<String, Object> provider = providers.getFieldAsMap(name, new TypeReference<Map<String, Object>>(){});
        // A provider entry that yields no map is treated the same as a missing provider.
        if ( provider == null ) {
            Log.w(LogUtil.getTag(), "Providers not loaded or doesn't contain provider: " + name);
            return null;
        }

        return provider;
    }

    public static String getUserInfoUri(Context ctx, String providerName) {
        Map<String, Object> provider = getProviderInfo(ctx, providerName);
        if (provider == null) return null;

        return TextUtil.asString(provider.get("user_json_uri"));
    }

    public static Set<String> getProviderNames(Context ctx) {
        loadProviders(ctx);
        // Returns null, not an empty set, when the bundle could not be loaded.
        if (providers == null ) return null;

        return providers.getFieldNames();
    }

    public static OAuthUser getUser(Context ctx, String providerName, String tokenValue) {
        Map<String, Object> provider = getProviderInfo(ctx, providerName);
        if ( provider == null ) return null;

        String userUri = TextUtil.asString(provider.get("user_json_uri"));
        if ( TextUtil.isEmpty(userUri) ) {
            Log.w(LogUtil.getTag(), "User URI not found for provider: " + providerName);
            return null;
        }

        try {
            // The token goes in the Authorization header as "Bearer <token>"; a null body from
            // HttpUtil counts as a failed call.
            byte[] result = HttpUtil.execute(ctx, new HttpInfo()
                    .withUrl(userUri)
                    .withMethod("GET")
                    .withHeader("Authorization", "Bearer " + tokenValue));
            if ( result == null ) {
                Log.w(LogUtil.getTag(), "HTTPS call failed.");
                return null;
            }
            return getUserResponse(result, provider);
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to retrieve user email from provider: " + providerName, ex);
        }

        return null;
    }

    private static OAuthUser getUserResponse(byte[] body,
                                             Map<String, Object> provider) {
        Map<String, Object> data = JsonUtil.fromJson(body);
        if ( data == null ) {
            Log.w(LogUtil.getTag(), "Unable to read from response json.");
            return null;
        }
        // Any "error" key rejects the response, even if user fields are also present.
        if ( data.containsKey("error") ) {
            Log.w(LogUtil.getTag(), "Error occurred: " + JsonUtil.toJsonString(data.get("error")));
            return null;
        }
        Log.d(LogUtil.getTag(), "Received data from OAuth provider: " + JsonUtil.toJsonString(data, true));

        // The provider info maps each user field to the key used in the provider's response
        OAuthUser user = new OAuthUser();
        // The provider entry names the key to read; for example an entry "email": "mail" makes
        // this read data.get("mail").
        user.setEmail((String) data.get((String)provider.get("email")));
        // Providers that report verification must confirm it; others are taken as verified
        String emailVerifiedKey = (String) provider.get("email_verified");
        // When the provider has no email_verified entry the default argument is true; when it
        // names a key, that key's value is read with false as the default.
        user.setEmailVerified(TextUtil.asBoolean(data.get(emailVerifiedKey), TextUtil.isEmpty(emailVerifiedKey)));
        user.setName((String)data.get((String)provider.get("name")));

        return user;
    }

    /**
     * Plain holder filled by getUserResponse; emailVerified is a boxed Boolean.
     */
    public static class OAuthUser {
        private String email;
        private Boolean emailVerified;
        private String name;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public Boolean getEmailVerified() {
            return emailVerified;
        }

        public void setEmailVerified(Boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
