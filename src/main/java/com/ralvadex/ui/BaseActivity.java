/*
 * Base activity that subclasses extend for shared behaviour: encrypted save and restore of the
 * public state model, a registry of dialog click handlers keyed by tag, weak tracking of attached
 * fragments, and screen-lock and idle-logout handling. The static lastActive timestamp is shared
 * by every instance. onPause records it unless the activity is a locker, and onResume compares it
 * with the screen-lock timeout to start LocalLoginActivity under request 301, whose RESULT_OK
 * refreshes it. onStart and onUserInteraction restart the LogOutTimerUtil timer with this activity
 * as its listener, and doLogout signs out. Broadcast results are listened for only between
 * onResume and onPause.
 */
package com.ralvadex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.CryptoUtil;
import com.ralvadex.oauth.DropboxHelper;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.widget.LocalLoginActivity;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogOutTimerUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseActivity extends AppCompatActivity
        implements BaseDialog.DialogListener, OperationHandler, LogOutTimerUtil.LogOutListener {

    private static final String TAG = "BaseActivity";

    // Created once and then reused, so onResume and onPause hand listenForResults the same
    // receiver instance to start and stop listening.
    public BroadcastReceiver getEventReceiver() {
        if (mEventReceiver == null) {
            mEventReceiver = OperationHelper.createReceiver(this);
        }
        return mEventReceiver;
    }

    // onClick looks handlers up by the dialog's tag. Adding a handler under a tag that is already
    // present replaces the earlier one.
    public void addDialogHandler(@NonNull final String dialogTag, @NonNull final DialogHandler h) {
        synchronized (dialogHandlers) {
            dialogHandlers.put(dialogTag, h);
        }
    }

    public void removeDialogHandler(@NonNull final String dialogTag) {
        synchronized (dialogHandlers) {
            dialogHandlers.remove(dialogTag);
        }
    }

    public void clearDialogHandlers() {
        synchronized (dialogHandlers) {
            dialogHandlers.clear();
        }
    }

    // Returns the live map rather than a copy, as the filter and handler getters below also do.
    @Override
    public Map<Class<?>, Method> getCallbacks() {
        return callbacks;
    }

    @Override
    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public void setRegistered(final boolean registered) {
        mRegistered = registered;
    }

    // Read only in onCreate, so a subclass must set it to false before calling super.onCreate to
    // get FLAG_SECURE. Because it defaults to true, the flag is otherwise not set.
    public boolean isScreenShotEnabled() {
        return screenShotEnabled;
    }

    public void setScreenShotEnabled(final boolean screenShotEnabled) {
        this.screenShotEnabled = screenShotEnabled;
    }

    // True only between onResume and onPause. onClick ignores dialog clicks while it is false.
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Subclasses -should- call this as the base implementation will save any state that hasn't been explicitly
        //  saved in the onSaveInstanceState() method.
        super.onSaveInstanceState(outState);

        if (outState == null) {
            return;
        }

        // Each state field is encrypted as UTF-8 bytes under its own name, in the order
        // getFieldNames returns them. The loop stops at the first empty or underscore-prefixed
        // name, so fields listed after it are not saved. Fields with empty values are skipped.
        for (String key : state.getFieldNames()) {
            if (TextUtil.isEmpty(key) || key.startsWith("_")) {
                break;  // Reached a protected key.
            }

            final byte[] value = TextUtil.asUtf8(state.getFieldAsString(key));
            if (TextUtil.isEmpty(value)) {
                continue;
            }

            saveSecureState(outState, key, value);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        // Subclasses -should- call this as the base implementation will restore the state for any field(s) that don't
        //  have an explicit handler during its onRestoreInstanceState() call.
        super.onRestoreInstanceState(inState);

        // Walks the same names with the same stop rule as the save loop. Each field is set to the
        // decrypted text, or to whatever forUtf8 returns for null when that key was not saved.
        for (String key : state.getFieldNames()) {
            if (TextUtil.isEmpty(key) || key.startsWith("_")) {
                break;  // Reached a protected key.
            }

            if (inState != null) {
                final String value = TextUtil.forUtf8(restoreSecureState(inState, key));
                state.setFieldValue(key, value);
            }
        }
    }

    @Override
    public void onAttachFragment(final Fragment frag) {
        super.onAttachFragment(frag);

        // Holds only weak references, so tracking does not keep detached fragments alive. Cleared
        // entries are removed later, by getFragments.
        fragList.add(new WeakReference<>(frag));
    }

    public List<Fragment> getActiveFragments() {
        return getFragments(true);
    }

    public List<Fragment> getAllFragments() {
        return getFragments(false);
    }

    // Cleared references are collected while iterating and removed afterwards, which avoids
    // modifying the list mid-loop. Example: for three references where one is cleared and one
    // fragment is hidden, activeOnly=true returns one fragment, false returns two, and either call
    // leaves two references in the list.
    public List<Fragment> getFragments(final boolean activeOnly) {
        final List<Fragment> frags = new ArrayList<>(fragList.size());
        final List<WeakReference<Fragment>> tmp = new ArrayList<>(fragList.size());
        for (final WeakReference<Fragment> ref : fragList) {
            final Fragment f = ref.get();
            if (f == null) {
                tmp.add(ref);
                continue;
            }
            if (activeOnly && !f.isVisible()) {
                continue;
            }

            frags.add(f);
        }

        fragList.removeAll(tmp);
        return frags;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 301 is the request code onResume uses for LocalLoginActivity. A successful unlock
        // refreshes lastActive, so the next resume does not lock again at once.
        if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                updateLastActive();
            }
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Block screenshots outside debug builds unless they are enabled.
        if (!AppUtil.isDebug(this) && !isScreenShotEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(12321);

        mHelper = ApiHelper.getInstance(this);
        // Bound to the main looper, so work posted through getHandler runs on the UI thread.
        mHandler = new Handler(getMainLooper());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            // Uppercasing with Locale.ENGLISH keeps the result independent of the device locale.
            // The loaded typeface is then spanned over the whole title.
            SpannableString s = new SpannableString(getTitle().toString().toUpperCase(Locale.ENGLISH));

            Log.d(LogUtil.getTag(), "ActionBar Title s: " + s.toString());

            final Typeface typeface = TypefaceUtils.load(getAssets(), "microsoft_extended_att.ttf");

            s.setSpan(new CalligraphyTypefaceSpan(typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(s);
        }

        OperationHelper.initCallbacks(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Pause listening for broadcasts.
        OperationHelper.listenForResults(this, getEventReceiver(), false);
        // Locker activities skip this update, so leaving the lock screen does not count as user
        // activity.
        if (!isLocker()) {
            updateLastActive();
        }
        running = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Start listening for broadcasts.
        OperationHelper.listenForResults(this, getEventReceiver(), true);
        Log.d(TAG, "onResume");
        // Past the screen-lock timeout since the last activity, the user unlocks locally (request 301).
        String user = UserCredential.current(this).user.get();
        long timeout = SettingsManager.getScreenLockTimeout(this);
        if (isLockable() && timeout > 0 && !TextUtil.isEmpty(user)
                && System.currentTimeMillis() - getLastActive() > timeout) {
            startActivityForResult(new Intent(this, LocalLoginActivity.class).putExtra(Constants.EX_CURRENT_USER, user), 301);
        }
        DropboxHelper.onResume(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onDismiss(final BaseDialog dialog) {
        try {
            Log.d(TAG, "onDismiss: " + dialog.getTag());
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to dismiss dialog.", ex);
        }
    }

    @Override
    public void onClick(final BaseDialog dialog, final int choice) {
        // A click that arrives while paused is dropped: no handler runs and the dialog stays open.
        if (!running) {
            Log.d(LogUtil.getTag(), "Activity not active, skip handling dialog click.");
            return;
        }

        final String tag = dialog.getDialogTag();
        if (TextUtil.isEmpty(tag)) {
            Log.w(LogUtil.getTag(), "No tag in dialog! FIXME!!!");
            return;
        }

        Log.d(LogUtil.getTag(), "OnClick: tag=" + tag + ", button=" + choice);

        final DialogHandler handler = dialogHandlers.get(tag);
        if (handler == null) {
            Log.d(LogUtil.getTag(), "No dialog handler registered for tag: " + tag);
            return;
        }

        // A missing arguments Bundle or payload becomes an empty Bundle, so handlers never receive
        // null. A true return dismisses the tracked mDialog through dismissBaseDialog.
        final Bundle args = Optional.ofNullable(dialog.getArguments()).orElse(new Bundle());
        final Bundle payload = Optional.ofNullable(args.getBundle("arg_payload")).orElse(new Bundle());
        if (handler.onClick(this, dialog, payload, choice)) {
            Log.d(LogUtil.getTag(), "Dialog event successfully handled for: " + tag);
            dismissBaseDialog();
        } else {
            Log.d(LogUtil.getTag(), "Dialog event NOT handled for: " + tag);
        }
    }

    // Static and synchronized on the class, so all instances in the process read and write one
    // timestamp.
    public static synchronized long getLastActive() {
        return lastActive;
    }

    public static synchronized void updateLastActive() {
        Log.d(LogUtil.getTag(), "Activity timestamp updated.");
        lastActive = System.currentTimeMillis();
    }

    protected static synchronized void resetLastActive() {
        Log.d(LogUtil.getTag(), "Activity timestamp reset.");
        lastActive = 0;
    }

    // An empty key stores nothing. Otherwise the bytes are stored only in their
    // CryptoUtil-encrypted form.
    protected void saveSecureState(final Bundle savedInstanceState, final String key, final byte[] contents) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        savedInstanceState.putByteArray(key, CryptoUtil.encrypt(this, contents));
    }

    // Returns null when the key is absent or holds a null array; otherwise it returns the
    // decrypted bytes.
    protected byte[] restoreSecureState(final Bundle savedInstanceState, final String key) {
        byte[] contents = null;

        if (savedInstanceState.containsKey(key)) {
            contents = savedInstanceState.getByteArray(key);
            if (contents == null) {
                return null;
            }

            contents = CryptoUtil.decrypt(BaseActivity.this, contents);
        }

        return contents;
    }

    // Without a support action bar, the activity's own title is set instead.
    public void setActionBarTitle(final SpannableString ss) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(ss);
        } else {
            setTitle(ss);
        }
    }

    public void setActionBarTitle(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public void setActionBarSubTitle(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
    }

    // Draws from the shared static Random, so IDs are random but not guaranteed unique.
    public long getRequestId() {
        return mRandom.nextLong();
    }

    // Creates the helper lazily in case this is called before onCreate has set mHelper.
    public ApiHelper getApiHelper() {
        if (mHelper == null) {
            mHelper = ApiHelper.getInstance(this);
        }
        return mHelper;
    }

    public void setBaseDialog(final BaseDialog dialog) {
        mDialog = dialog;
    }

    public BaseDialog getBaseDialog() {
        return mDialog;
    }

    // Dismisses by the dialog's tag and then clears the reference, so a second call does nothing.
    public void dismissBaseDialog() {
        if (mDialog != null) {
            Dialogs.dismissDialog(this, mDialog.getTag());
            mDialog = null;
        }
    }

    // Keeps the instance that Dialogs.show returns, which is the one dismissBaseDialog later
    // dismisses.
    public void showBaseDialog(final BaseDialog dialog) {
        mDialog = Dialogs.show(this, dialog);
    }

    // Subclasses return false here to never be sent to LocalLoginActivity on resume.
    protected boolean isLockable() {
        return true;
    }

    // Subclasses return true here so that pausing does not refresh lastActive.
    protected boolean isLocker() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The idle timer is not started for these three activities, which are matched by their
        // class names relative to the package.
        if (getLocalClassName() != null && (getLocalClassName().equals("ui.CoverActivity") || getLocalClassName().equals("ui.LoginActivity") || getLocalClassName().equals("ui.SignupActivity"))) {
            return;
        }
        Long timeoutLimit = SettingsManager.getScreenLockTimeout(this);
        Log.d(TAG, "In onStart screenLockTime " + timeoutLimit);
        // A timeout of zero or less disables the idle timer. Each start and each user interaction
        // restarts it with the full limit.
        if (timeoutLimit > 0) {
            LogOutTimerUtil.startLogoutTimer(this, this, timeoutLimit);
            Log.d(TAG, "OnStart () &&& Starting timer " + getClass() + " localClassName " + getLocalClassName());
        }

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Long timeoutLimit = SettingsManager.getScreenLockTimeout(this);
        if (timeoutLimit > 0 ) {
            LogOutTimerUtil.startLogoutTimer(this, this, timeoutLimit);
            Log.d(TAG, "onUserInteraction, reset logout timer");
        }
    }

    @Override
    public void doLogout() {
        // Signs out before stopping the timer.
        BaseLoginHelper loginHelper = new BaseLoginHelper(this);
        Log.d(LogUtil.getTag(), "bf signout in BaseActivity");
        loginHelper.signout();
        LogOutTimerUtil.stopLogoutTimer();
    }

    protected static final Random mRandom = new Random();

    protected static long lastActive;

    protected BaseDialog mDialog;
    private BroadcastReceiver mEventReceiver;
    protected Handler mHandler;
    protected ApiHelper mHelper;

    protected boolean screenShotEnabled = true;

    protected boolean running;
    protected boolean mRegistered = false;
    protected Map<Class<?>, Method> callbacks = new HashMap<>();
    protected IntentFilter filter = new IntentFilter();

    // Public so callers can fill it in; its field names decide what onSaveInstanceState and
    // onRestoreInstanceState handle.
    public final Model state = new Model();

    protected List<WeakReference<Fragment>> fragList = new LinkedList<>();

    // Changed only inside the synchronized blocks of addDialogHandler, removeDialogHandler and
    // clearDialogHandlers.
    protected final Map<String, DialogHandler> dialogHandlers = new HashMap<>();

    @Override
    public Context getContext() {
        return this;
    }

    // Cancelling a dialog calls no registered handler and leaves mDialog unchanged.
    @Override
    public void onCancel(final BaseDialog dialog) {}
}
