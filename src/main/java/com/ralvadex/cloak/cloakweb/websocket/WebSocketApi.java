/*
 * Holds WebSocket endpoint settings loaded from a raw resource, chosen as prod or dev by whether
 * the build is a release. It builds cloak-web and uncloak-web URLs from those settings. load falls
 * back to a fresh instance when the bundle loader gives null. URLs are protocol, host, port and
 * app, then a fixed path and an ip query parameter.
 */
package com.ralvadex.cloak.cloakweb.websocket;

import android.content.Context;

import com.ralvadex.cloak.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.util.AppUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.google.common.base.Optional;

import java.util.regex.Pattern;

public class WebSocketApi extends Model {

    public static final String API_REGEX = "^(?:(wss?)://)?([^:/]+)(?::(\\d+))?/?([^/]*)$";
    public static final String CLOAKWEB = "/cloakweb";
    public static final String UNCLOAKWEB = "/uncloakweb";
    public static final Pattern API_PATTERN = Pattern.compile(API_REGEX, Pattern.CASE_INSENSITIVE);

    public final StringProperty protocol = newStringProperty("protocol").lower().trim();
    public final StringProperty app = newStringProperty("app").lower().trim();
    public final StringProperty appId = newStringProperty("app_id");
    public final Base64Property appSecret = newBase64Property("app_secret");
    public final StringProperty host = newStringProperty("host");
    public final StringProperty port = newStringProperty("port");

    public static WebSocketApi load(Context context) {
        // Guava's Optional.or returns the fallback when absent, so this never returns null.
        return loadWebSocketApi(context).or(new WebSocketApi());
    }

    public static Optional<WebSocketApi> loadWebSocketApi(Context ctx) {
        // Release builds read prod_ws and all other builds read dev_ws.
        int resId = AppUtil.isRelease(ctx) ? R.raw.prod_ws : R.raw.dev_ws;
        return Optional.fromNullable(BundleLoader.load(ctx, resId, WebSocketApi.class));
    }

    public String getWebSocketUrl(boolean includeApps, String IP) {
        if (!protocol.equals("ws") && !protocol.equals("wss")) {
            throw new RuntimeException("Unsupported protocol " + protocol);
        }

        // The IP is not part of this base URL. It is only required to be non-empty here, and a
        // null IP throws when isEmpty is called.
        if (IP.isEmpty()) {
            throw new RuntimeException("WebSocket API IP not given.");
        }

        StringBuilder builder = new StringBuilder();
        // The port separator is always appended, and each property is added by its string form.
        builder.append(protocol).append("://").append(host).append(":").append(port);
        if (includeApps) {
            builder.append("/").append(app);
        }
        return builder.toString();
    }

    public String getCloakWebWSUrl(String IP) {
        String ipQuery = "?ip=" + IP;
        return getWebSocketUrl(true, IP) + CLOAKWEB + ipQuery;
    }

    public String getUncloakWebWSUrl(String IP) {
        String ipQuery = "?ip=" + IP;
        return getWebSocketUrl(true, IP) + UNCLOAKWEB + ipQuery;
    }

}
