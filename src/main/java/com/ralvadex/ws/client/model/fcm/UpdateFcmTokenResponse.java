package com.ralvadex.ws.client.model.fcm;

import com.ralvadex.ws.client.model.common.Response;

/**
 * A response for updating FCM token.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class UpdateFcmTokenResponse extends Response {}
