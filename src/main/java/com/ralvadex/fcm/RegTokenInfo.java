package com.ralvadex.fcm;

import android.content.Context;

import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

/**
 * Stored FCM registration state, persisted through SettingsManager and checked at start-up to
 * decide whether the token can be reused.
 */
public class RegTokenInfo extends Model {

    // App version
    public final IntegerProperty appVersion = newIntegerProperty("app_version");

    // Firebase Cloud Messaging registration token
    public final StringProperty regToken = newStringProperty("reg_token");

    // Expiry time for the registration token
    public final TimestampProperty regTokenExpiresAt = newTimestampProperty("reg_token_expires_at");

    // Has the server updated the Firebase Reg Token?
    public final BooleanProperty serverUpdated = newBooleanProperty("server_updated");

    /**
     * Load the registration info
     *
     * @param context Application context
     * @return RegTokenInfo if it exists, otherwise a new instance.
     */
    public static RegTokenInfo load(Context context) {

        return SettingsManager.getFcmToken(context);
    }

    /**
     * Save the firebase reg token info.
     *
     * @return True if saved, false otherwise
     */
    public boolean save(Context context) {

        return SettingsManager.setFcmToken(context, this);
    }

    /**
     * Firebase reg token expired?
     *
     * @return True, it has expired, false otherwise
     */
    public boolean isExpired() {

        // Without a stored expiry the token never counts as expired. The value is compared in
        // epoch milliseconds, and an expiry equal to now already counts.
        return regTokenExpiresAt.exists() && regTokenExpiresAt.get() <= System.currentTimeMillis();
    }
}
