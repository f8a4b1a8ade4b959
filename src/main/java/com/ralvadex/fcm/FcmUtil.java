/*
 * Gets the device's Firebase Cloud Messaging token and hands it to the backend. The constructor
 * reads the sender ID and retry settings from the fcm raw resource. If a user session exists, it
 * either reuses the stored token and broadcasts success, or calls registerFCMToken.
 * registerFCMToken asks Firebase for the instance ID asynchronously, and its callback starts the
 * FCM_REGISTER operation with the token. Results reach listeners as an ACTION_REGISTER broadcast
 * carrying an EXTRA_STATUS int.
 */
package com.ralvadex.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.util.DateUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Random;

/**
 * Firebase Cloud Messaging (FCM) Backend support.
 */
public class FcmUtil {

    /**
     * Receivers filter on this action and read EXTRA_STATUS, which holds STATUS_SUCCESS or
     * STATUS_FAILED.
     */
    public static final String ACTION_REGISTER = "com.ralvadex.fcm.REGISTER";
    public static final String EXTRA_STATUS = "getStatus";
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 1;

    /**
     * These are static, so when the constructor overwrites them every later caller sees the new
     * values, including setRegTokenInfo's expiry.
     */
    private static long REGISTRATION_EXPIRY_DAYS = 7;
    private static int MAX_ATTEMPTS = 5;
    private static int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Shared source of the random jitter added to each retry sleep in registerFCMToken.
     */
    private static final Random random = new Random();

    private Context ctx;
    private String senderId;
    private UserCredential cred;

    /**
     * Begin registration process
     *
     * @param ctx Context
     */
    public FcmUtil(Context ctx) {
        Log.d(LogUtil.getTag(), "In FcmUtil constructor");
        this.ctx = ctx;
        int appVersion = getAppVersion(ctx);

        // Construction fails with a RuntimeException when sender_id is absent or empty, before any
        // session or token check.
        JsonBundle cfg = BundleLoader.load(this.ctx, R.raw.fcm);
        senderId = cfg.getFieldAsString("sender_id");
        if(TextUtil.isEmpty(senderId)) {
            throw new RuntimeException("FCM Sender ID not configured. Check fcm.json.");
        }

        Long expiry = cfg.getFieldAsLong("expires_in_days");
        // Only a positive value overrides, so zero or null keeps the current value (7 unless an
        // earlier instance changed it).
        if(expiry != null && expiry > 0 ) {
            REGISTRATION_EXPIRY_DAYS = expiry;
        }

        Integer maxAttempts = cfg.getFieldAsInteger("retry");
        // Unlike the expiry, zero is accepted here.
        if(maxAttempts != null && maxAttempts >= 0 ) {
            MAX_ATTEMPTS = maxAttempts;
        }

        Integer backOff = cfg.getFieldAsInteger("retry_delay");
        if(backOff != null && backOff >= 0 ) {
            BACKOFF_MILLI_SECONDS = backOff;
        }

        cred = UserCredential.load(this.ctx);
        // Without a session the constructor stops after reading config, so nothing is broadcast.
        if(!cred.hasSession()) {
            // no session
            return;
        }

        RegTokenInfo info = SettingsManager.getFcmToken(ctx);
        // Reuse needs all three: a non-empty token, the same versionCode, and no expiry. For
        // example, stored version 41 against current 42 forces re-registration. isExpired is false
        // when no expiry timestamp was stored.
        if(!info.regToken.isEmpty()
            && info.appVersion.equals(Integer.valueOf(appVersion))
            && !info.isExpired()) {
            // Token can be reused
            broadcastStatus(ctx, true);
            return;
        }
        // Upgrade or first time use or after expiry
        Log.d(LogUtil.getTag(), "In FcmUtil constructor bf registerFCMToken");
        // Forced, because this path covers an upgrade, first use or expiry.
        registerFCMToken(ctx, true);
    }

    /**
     * Store the registration token info.
     *
     * @param ctx      the context.
     * @param regToken the registration token
     */
    public static void setRegTokenInfo(Context ctx, String regToken) {
        RegTokenInfo regTokenInfo = new RegTokenInfo();
        regTokenInfo.regToken.set(regToken);
        regTokenInfo.appVersion.set(getAppVersion(ctx));
        regTokenInfo.serverUpdated.set(true);
        // The expiry comes from the static at call time. For example, expires_in_days 30 read
        // earlier gives 30 days from now; otherwise it is 7.
        regTokenInfo.regTokenExpiresAt.set(DateUtil.daysFromNow(REGISTRATION_EXPIRY_DAYS));
        SettingsManager.setFcmToken(ctx, regTokenInfo);
    }

    /**
     * @param ctx the context
     * @return the app's version, based on the manifest file.
     */
    public static int getAppVersion(Context ctx) {
        try {
            // Flags 0 request only basic package info; versionCode comes from the manifest.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // package (own) name is the current one so should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends a broadcast to notify the caller's activity about the status.
     *
     * @param status  the status success/failure
     * @param ctx    the context.
     */
    public static void broadcastStatus(Context ctx, boolean status) {
        final Intent intent = new Intent(ACTION_REGISTER);
        intent.putExtra(EXTRA_STATUS,
                status ? STATUS_SUCCESS : STATUS_FAILED);
        ctx.sendBroadcast(intent);
    }

    public void cleanup() {
        ctx = null;
    }

    /**
     * Update FCM token on the server.
     *
     * @param ctx       Application context
     * @param isForced Should the server forcibly update the FCM token, skipping any checks?
     */
    public static void registerFCMToken(final Context ctx, final Boolean isForced) {
        Log.d(LogUtil.getTag(), "In registerFCMToken");
        // A missing session or sender ID is reported by throwing to the caller, not by a
        // broadcast.
        final UserCredential cred = UserCredential.load(ctx);
        if (!cred.hasSession()) {

            Log.w(LogUtil.getTag(), "No user session.");
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }

        // The settings are re-read through the FcmConfig model, independently of the constructor's
        // statics. They default to 3 attempts and 2000 ms when absent.
        FcmConfig config = FcmConfig.load(ctx);
        if (config.senderId.isEmpty()) {

            Log.w(LogUtil.getTag(), "Sender ID has not been configured.");
            throw new ServiceException(LocalError.CLIENT_FCM_CONFIG);
        }

        // A value of zero or less skips the loop entirely, so nothing is requested or broadcast.
        final int maxAttempts = config.retry.orElse(3);
        long backoff = config.backoff.orElse(2000L);
        long sleep = backoff;

        // Retries happen only when getInstanceId() throws synchronously. The loop returns as soon
        // as the listener is attached, so a failed Task is logged and broadcast as a failure in
        // the callback.
        for (int i = 0; i < maxAttempts; i++) {
            try {
                Log.d(LogUtil.getTag(), "In registerFCMToken bf getInstanceId");
                FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // Runs later, when the Task completes; a failed Task ends in a failure
                            // broadcast and no retry.
                            if (!task.isSuccessful()) {
                                Log.w(LogUtil.getTag(), "getInstanceId failed", task.getException());
                                broadcastStatus(ctx, false);
                                return;
                            }

                            // Get new Instance ID token
                            String fcmToken = task.getResult().getToken();
                            Log.d(LogUtil.getTag(), "In registerFCMToken fcmToken received");
                            if (TextUtil.isEmpty(fcmToken)) {
                                Log.w(LogUtil.getTag(), "Unable to get fcm reg fcmToken.");
                                // An empty token throws inside the callback, and no status is
                                // broadcast on this path.
                                throw new ServiceException(LocalError.CLIENT_EXCEPTION);
                            }
                            UpdateFcmTokenRequest request = new UpdateFcmTokenRequest(ctx);
                            request.fcmToken.set(fcmToken);
                            request.isForced.set(isForced);
                            BaseOperations.FCM_REGISTER.start(ctx, request);
                        }
                    });
                // Returning here ends the retries once the listener is attached.
                return;
            } catch (Exception e) {
                Log.w(LogUtil.getTag(), "In registerFCMToken exception during getInstanceId", e);
                // Each failure adds 0 to 999 ms of jitter, sleeps, then doubles. With backoff 2000
                // and jitter 300 it sleeps 2300 ms; with jitter 500 next it sleeps 5100 ms.
                // Thread.sleep blocks the calling thread.
                sleep += random.nextInt(1000);
                try {
                    Thread.sleep(sleep);
                    sleep *= 2;
                } catch (InterruptedException ie) {
                    Log.w(LogUtil.getTag(), "Unable to sleep.", ie);
                    // An interrupt stops further attempts without any broadcast.
                    return;
                }
            }
        }
    }
}
