package com.ralvadex.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Implemented by result receivers. OperationHelper fills the callback map and filter, then
 * registers a broadcast receiver against them.
 */
public interface OperationHandler {

    /**
     * Get the callback methods for handling server responses.
     */
    Map<Class<?>, Method> getCallbacks();

    /**
     * Check if receivers are already registered. To avoid duplicate registration.
     */
    boolean isRegistered();

    void setRegistered(boolean registered);

    /**
     * Get the filter for receiving.
     */
    IntentFilter getFilter();

    /**
     * Get the handler for posting callback.
     */
    Handler getHandler();

    /**
     * Get the context.
     */
    Context getContext();
}
