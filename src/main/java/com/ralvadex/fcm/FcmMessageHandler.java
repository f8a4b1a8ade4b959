package com.ralvadex.fcm;

import java.util.Map;

/**
 * Handle the message from the FCM provider.
 */
public interface FcmMessageHandler {

    /**
     * Handle an FCM push notification message.
     * @param messageId The message ID
     * @param msgData The message data.
     */
    void handlePushNotification(String messageId, Map msgData);
}
