package com.ralvadex.fcm;

import android.content.Context;

import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

/**
 * Settings read from the raw fcm resource; each property maps to the JSON key named in quotes.
 */
public class FcmConfig extends Model {

    /**
     * FCM Sender ID
     */
    public final StringProperty senderId = newStringProperty("sender_id");

    /**
     * Number of days between registering device with the FCM provider
     */
    public final IntegerProperty expiresInDays = newIntegerProperty("expires_in_days");

    /**
     * Number of times to retry on failure
     */
    public final IntegerProperty retry = newIntegerProperty("retry");

    /**
     * Initial backoff time to wait between failure retries
     */
    public final LongProperty backoff = newLongProperty("backoff");

    /**
     * Construct the model.
     */
    public FcmConfig() {
    }

    /**
     * Construct the model.
     */
    public FcmConfig(JsonBundle copy) {
        super(copy);
    }

    /**
     * Construct the model.
     */
    public FcmConfig(byte[] data) {

        super(data);
    }

    /**
     * Load the configuration
     *
     * @param ctx Application context
     * @return FCM Configuration
     */
    public static FcmConfig load(Context ctx) {

        // Passes an empty instance for the loader to fill from the raw fcm resource.
        return BundleLoader.load(ctx, R.raw.fcm, new FcmConfig());
    }
}
