package com.ralvadex.fcm;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The FCM Manager is responsible for keeping track of the message handlers.
 */
public class FcmManager {

    // Singleton
    private static volatile FcmManager instance;
    private static final Object lock = new Object();

    private Context context;
    /**
     * Plain HashSet; a handler added twice is kept once, as judged by its equals and hashCode.
     */
    private Set<FcmMessageHandler> messageHandlers = new HashSet<>();

    /**
     * Get an instance of the FCM Manager
     *
     * @param context Context which the FcmManager instance will be necessary for operations
     * @return FcmManager
     */
    public static FcmManager getInstance(Context context) {

        // Keying on the application context means every Activity or Service caller resolves to the
        // same instance.
        context = context.getApplicationContext();
        // Unlocked fast path; the check is repeated under the lock because another thread may
        // replace the instance in between.
        if (instance != null && instance.getContext() == context) {

            return instance;
        }

        synchronized (lock) {

            if (instance != null) {

                if (instance.getContext() == context) {

                    return instance;
                }

                // A different application context discards the old manager and its handlers;
                // earlier registrations are not carried over.
                instance.clear();
                instance = null;
            }

            return instance = new FcmManager(context);
        }
    }

    /**
     * Constructor.
     */
    private FcmManager(Context context) {

        this.context = context;
    }

    /**
     * Get the context.
     *
     * @return Application context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Clear the message handlers from the manager.
     */
    public void clear() {

        clearMessageHandlers();
    }

    /**
     * Add a message handler.
     *
     * @param handler FCM message handler
     */
    public void addMessageHandler(FcmMessageHandler handler) {

        if (handler != null) {

            messageHandlers.add(handler);
        }
    }

    /**
     * Remove a message handler.
     *
     * @param handler FCM message handler
     */
    public void removeMessageHandler(FcmMessageHandler handler) {

        if (handler != null) {

            messageHandlers.remove(handler);
        }
    }

    /**
     * Clear the FCM Message Handlers
     */
    public void clearMessageHandlers() {
        messageHandlers.clear();
    }

    /**
     * Get all the message handlers.
     *
     * @return Unmodifiable set of message handlers
     */
    public Set<FcmMessageHandler> getMessageHandlers() {
        return Collections.unmodifiableSet(messageHandlers);
    }
}
