/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * A Box task whose result is a BoxResponse. When it is done, each completed listener added so far
 * is called once; a listener added after that is never called.
 */
public class BoxFutureTask<E> extends FutureTask<BoxResponse<E>> {
    private final List<OnCompletedListener<E>> completedListeners = new CopyOnWriteArrayList<>();

    public BoxFutureTask(Callable<BoxResponse<E>> callable) {
        super(callable);
    }

    public BoxFutureTask<E> addOnCompletedListener(OnCompletedListener<E> listener) {
        completedListeners.add(listener);
        return this;
    }

    /**
     * A task that threw or was cancelled is reported as a failed response.
     */
    @Override
    protected void done() {
        BoxResponse<E> response;
        try {
            response = get();
        } catch (Exception e) {
            response = new BoxResponse<>(e);
        }
        for (OnCompletedListener<E> listener : completedListeners) {
            listener.onCompleted(response);
        }
    }

    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }
}
