/*
 * Handles push messages for the chat client. A single handler instance is registered with
 * FcmManager. It keeps the application context and the class of the activity that a notification
 * opens. Each message is decoded into a ChatMessageInfo and its type chooses the path. A status
 * update whose data carries a certificate id that matches the stored CSR starts CA certificate
 * processing. Any other type refreshes the named chat group, may post a notification when the
 * sender is another user, and then updates the badge.
 */
package com.ralvadex.cloak.chat.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.utils.BadgeUtil;
import com.ralvadex.enumeration.FcmMessageType;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.fcm.FcmManager;
import com.ralvadex.fcm.FcmMessageHandler;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.ProcessCACertInput;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.chat.ChatMessageInfo;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CSRInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * Only one instance exists, created by register, because the constructor is private.
 */
public class ChatFcmMessageHandler implements FcmMessageHandler {
    /**
     * The application context, not an activity, so the static handler does not hold an activity
     * alive.
     */
    private Context context;
    /**
     * The activity class that the notification's tap intent starts.
     */
    private Class<? extends Activity> target;

    private static final Object lock = new Object();
    /**
     * Created once by register and then shared by every later call to it.
     */
    private static ChatFcmMessageHandler handler;

    /**
     * The first call creates and registers the handler. Once a handler exists, later calls create
     * none, even with a different application context, because the check inside the lock tests
     * only for null.
     */
    public static void register(Activity target) {
        Context context = target.getApplicationContext();
        if (handler == null || handler.getContext() != context) {
            synchronized (lock) {
                if (handler == null) {
                    handler = new ChatFcmMessageHandler(context, target.getClass());
                    Log.d(LogUtil.getTag(), "In ChatFcmMessageHandler, bf addMessageHandler");
                    FcmManager.getInstance(target).addMessageHandler(handler);
                }
            }
        }
    }

    private ChatFcmMessageHandler(Context context, Class<? extends Activity> target) {
        this.context = context;
        this.target = target;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void handlePushNotification(String strForm, Map data) {
        Log.d(LogUtil.getTag(), "In handlePushNotification from: " + strForm);
        if (data != null) {
            Iterator itr = data.entrySet().iterator();
            while (itr.hasNext()) {
                Log.d(LogUtil.getTag(), "In handlePushNotification entry: " + itr.next());
            }
            // The decoded message type decides the path; its name must match an FcmMessageType
            // constant.
            ChatMessageInfo msg = ChatMessageInfo.fromMap(data);
            FcmMessageType type = FcmMessageType.valueOf(msg.getMessageType());
            if (type != null) {
                Log.d(LogUtil.getTag(), "In handlePushNotification received notification of message type: " + type);
                // Status updates return here, so they never trigger a chat refresh, a notification
                // or a badge update.
                if (type == FcmMessageType.STATUS_UPDATE) {
                    handleStatusUpdate(msg);
                    return;
                }
            } else {
                Log.w(LogUtil.getTag(), "In handlePushNotification received unknown message type: "
                        + msg.getMessageType());
                return;
            }

            // The refresh is started for every non-status message, whether or not a notification
            // follows.
            RefreshChatInput input = new RefreshChatInput();
            input.groupType.set(GroupType.valueOf(msg.getGroupType()));
            input.groupId.set(msg.getGroupId());
            ChatOperations.REFRESH_CHAT.start(getContext(), input);
            // A title that stays null makes sendNotification return without posting anything.
            String title = null;
            if (type == FcmMessageType.USER) {
                if (msg.getGroupId() != null && msg.getGroupType() != null) {
                    Log.d(LogUtil.getTag(), "In handlePushNotification has message from group: "
                            + msg.getGroupType() + ", " + msg.getGroupId());
                }
                Log.d(LogUtil.getTag(), "In handlePushNotification message from: " + msg.getSender());
                if (msg.getSender() != null) {
                    UserCredential cred = UserCredential.load(getContext());
                    // Messages from the logged-in user leave the title null, so a user's own
                    // messages raise no alert.
                    if (!TextUtil.equal(msg.getSender(), cred.user.get())) {
                        title = getContext().getString(R.string.new_msg_notify, msg.getSender());
                    } else {
                        Log.d(LogUtil.getTag(), "In handlePushNotification skip showing notification for: " + cred.user);
                    }
                }
            } else if (type == FcmMessageType.STATUS_UPDATE) {
                Log.d(LogUtil.getTag(), "In handlePushNotification received STATUS_UPDATE msg");
            } else if (type == FcmMessageType.SYSTEM) {
                Log.d(LogUtil.getTag(), "In handlePushNotification received SYSTEM msg");
            }
            sendNotification(title);
            BadgeUtil.updateBadge(getContext());
        } else {
            Log.w(LogUtil.getTag(), "In handlePushNotification data is null");
        }
    }

    private void sendNotification(String title) {
        if (TextUtil.isEmpty(title)) {
            return;
        }
        Log.d(LogUtil.getTag(), "Sending notification: " + title);
        Intent intent = new Intent(this.context, target);
        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP reuses
        // the activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this.context , 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder builder = null;
        // From Android O a notification must name a channel; this one posts to the channel with
        // this id, created first (creating an existing channel changes nothing).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ClkFileChannelId_01",
                    context.getString(R.string.new_msg_title), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new Notification.Builder(this.context, "ClkFileChannelId_01");
        } else {
            builder = new Notification.Builder(this.context);
        }
        builder.setSmallIcon(R.drawable.cloak_logo)
                .setContentTitle(getContext().getString(R.string.new_msg_title))
                .setContentText(title)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) this.context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    private void handleStatusUpdate(ChatMessageInfo msg) {
        String data = msg.getData();
        // The data must split on ':' into exactly two parts. For example, "CertReady:42" passes
        // "42", while "CertReady:4:2" yields three parts and is ignored.
        if (!TextUtil.isEmpty(data) && data.contains("CertReady")) {
            String[] items = data.split(":");
            if (items.length != 2) {
                return;
            }
            processCertReady(items[1]);
        }
    }

    private void processCertReady(String certId) {
        ProcessCACertInput input = new ProcessCACertInput();
        CSRInfo csr = SettingsManager.getCSR(getContext());
        // With no stored CSR the stored id is empty, so the check below fails and only a warning
        // is logged.
        String storedCertId = csr != null ? csr.certId.get() : "";
        // Processing starts only when the pushed id is non-empty and equals the id of the stored
        // CSR, so a notice for some other certificate is ignored.
        if (csr != null && !TextUtil.isEmpty(certId) && !TextUtil.isEmpty(storedCertId)
            && certId.equals(storedCertId)) {
            input.certId.set(certId);
            BaseOperations.PROCESS_CA_CERT.start(getContext(), input);
        } else {
            Log.w(LogUtil.getTag(), "In processCertReady invalid certId " + certId);
        }
    }
}
