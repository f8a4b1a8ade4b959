/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed registration token is started through
 * the FCM_REGISTER operation as a forced update. Each incoming message's sender and data map are
 * logged, then offered to every handler that FcmManager returns.
 */
package com.ralvadex.service;

import android.util.Log;

import com.ralvadex.fcm.FcmManager;
import com.ralvadex.fcm.FcmMessageHandler;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BaseFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(LogUtil.getTag(), "In BaseFcmListenerService onNewToken");
        UpdateFcmTokenRequest updateFcmTokenRequest = new UpdateFcmTokenRequest(this);
        updateFcmTokenRequest.fcmToken.set(s);
        updateFcmTokenRequest.isForced.set(true);
        // The token and the forced flag must both be set on the request before start is called
        // with it.
        BaseOperations.FCM_REGISTER.start(this, updateFcmTokenRequest);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(LogUtil.getTag(), "In onMessageReceived message");

        // Splits the RemoteMessage into sender and data, so the overload below can also be called
        // directly with those two values.
        onMessageReceived(message.getFrom(), message.getData());
    }

    public void onMessageReceived(String from, Map data) {
        Log.d(LogUtil.getTag(), "In onMessageReceived from data");

        // A message without a sender or a data map is dropped before any logging or handler
        // dispatch.
        if (from == null || data == null) {
            return;
        }

        Log.d(LogUtil.getTag(), "From: " + from);
        for (Object key: data.keySet()) {
            Object value = data.get(key);
            Log.d(LogUtil.getTag(), "Data: " + TextUtil.asString(key) + " -> " + (value == null ? "null" : TextUtil.asString(value)));
        }

        boolean isTopic = from.startsWith("/topics/");

        FcmManager mgr = FcmManager.getInstance(this);
        for (FcmMessageHandler handler: mgr.getMessageHandlers()) {
            // Each handler runs in its own try block, so an exception from one is logged as a
            // warning and the remaining handlers still get the message.
            try {
                handler.handlePushNotification(from, data);
            } catch (Exception e) {
                Log.w(LogUtil.getTag(), "Unable to handle message.", e);
            }
        }
    }

}
