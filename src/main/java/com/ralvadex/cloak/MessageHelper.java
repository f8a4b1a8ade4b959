/*
 * Keeps one process-wide helper, tied to the application context, that starts license refreshes
 * and listens on the local broadcast bus for their responses. fetchLatest sets an in-flight flag
 * before starting a request, and the receiver clears it when the response broadcast arrives, so an
 * instance runs one latest-fetch at a time. Each response's received and sent counts then go to
 * every registered MessageUpdateListener. tearDown unregisters the receiver and drops the
 * instance, and the next getInstance builds a fresh one.
 */
package com.ralvadex.cloak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.util.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageHelper {
  /**
   * The constant names serve as the intent extra keys read by the receiver.
   */
  public static enum FetchMessage {
    FORWARD,
    RES_MORE_AVAILABLE,
    RECEIVED,
    SENT;

    private FetchMessage() {
    }
  }

  private static MessageHelper sInstance;
  private static final Object sLOCKER = new Object();
  /**
   * Atomic so that the check-and-set in fetchLatest is a single step.
   */
  private AtomicBoolean mFetchingLatest = new AtomicBoolean(false);
  private AtomicBoolean mFetchingOlder = new AtomicBoolean(false);
  private AtomicBoolean mCanFetchOlder = new AtomicBoolean(true);
  private Context mContext;
  /**
   * Guarded by this instance's monitor through the synchronized methods.
   */
  private Set<MessageUpdateListener> updateListeners = new HashSet<>();

  public interface MessageUpdateListener {

    public void onNewMessageReceived(int received, int sent);
  }

  /**
   * The mReceiver field initializer runs before this constructor body, so a non-null receiver is
   * registered for the response type's class name as action.
   */
  private MessageHelper(Context c) {
      this.mContext = c;
      IntentFilter filter = new IntentFilter();
      filter.addAction(BaseOperations.REFRESH_LICENSE.getResponseType().getName());
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
  }

  public synchronized void addMessageUpdateListener(MessageUpdateListener l) {
    if (l !=null) {
      this.updateListeners.add(l);
    }
  }

  public synchronized void removeMessageUpdateListener(MessageUpdateListener l) {
    if (l != null) {
      this.updateListeners.remove(l);
    }
  }

  /**
   * Copies under the lock so onReceive can iterate without holding it, and a listener may add or
   * remove listeners during a callback without a ConcurrentModificationException.
   */
  private synchronized Set<MessageUpdateListener> getUpdateListeners() {
    Set<MessageUpdateListener> temp = new HashSet<>();
    temp.addAll(updateListeners);
    return temp;
  }

  public static void tearDown() {
    synchronized (sLOCKER) {
      if (sInstance != null) {
        Log.d(LogUtil.getTag(), "MessageHelper teardown");
        LocalBroadcastManager.getInstance(sInstance.mContext).unregisterReceiver(sInstance.mReceiver);
        sInstance = null;
      }
    }
  }

  public static MessageHelper getInstance(Context c) {
    // Comparing application contexts by identity makes a new helper only when that context
    // changes; tearDown reacquires sLOCKER, which is allowed because Java monitors are reentrant.
    Context context = c.getApplicationContext();
    synchronized (sLOCKER) {
      if (sInstance == null || sInstance.mContext != context) {
        if (sInstance != null) {
          tearDown();
        }
        sInstance = new MessageHelper(context);

      }

      return sInstance;
    }
  }

  public static boolean fetchLatest(Context context) {
    MessageHelper helper = MessageHelper.getInstance(context);
    // getAndSet returns the old value, so only the caller that flips false to true starts a
    // request; the others get false until the response clears the flag.
    if (helper.mFetchingLatest.getAndSet(true) == false) {
      RefreshLicenseInput refreshMsgInput = new RefreshLicenseInput();
      BaseOperations.REFRESH_LICENSE.start(context, refreshMsgInput);
      Log.d(LogUtil.getTag(), "Message FETCH LATEST started");
      return true;
    }
    return false;
  }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BaseOperations.REFRESH_LICENSE.getResponseType().getName())) {
            // A missing FORWARD extra counts as a latest-fetch response, and a missing
            // RES_MORE_AVAILABLE keeps older fetches allowed.
            if (intent.getBooleanExtra(FetchMessage.FORWARD.name(), true)) {
              mFetchingLatest.set(false);
              Log.d(LogUtil.getTag(), "Message FETCH LATEST finished");
            } else {
              mFetchingOlder.set(false);
              mCanFetchOlder.set(intent.getBooleanExtra(FetchMessage.RES_MORE_AVAILABLE.name(), true));
              Log.d(LogUtil.getTag(), "Message FETCH OLDER finished");
            }
            // Absent counts default to 0.
            int receivedCount = intent.getIntExtra(FetchMessage.RECEIVED.name(), 0);
            int sentCount = intent.getIntExtra(FetchMessage.SENT.name(), 0);
            for (MessageUpdateListener l : getUpdateListeners()) {
              try {
                l.onNewMessageReceived(receivedCount, sentCount);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
        }
    }
  };
}
