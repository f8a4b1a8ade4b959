package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.common.UserCredential;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The program's start as its host does it, the activities of its task moved on as the host moves them, a
 * restart, the session running out, and the alerts a person reads and answers.
 */
public abstract class AccountTestBase extends AppTestBase {

    protected static final String PASSWORD = "Passw0rd1";

    /** The activities of the app's task, the top one last. */
    private final List<ActivityController<?>> task = new ArrayList<>();
    private final Set<ActivityController<?>> paused = new HashSet<>();

    /** Starts the program from its launcher and returns the screen a new user lands on, ready for a tap. */
    @Override
    protected CoverActivity start() {
        assertNull("the launcher stayed", launch());
        CoverActivity cover = go(CoverActivity.class).get();
        settle();
        return cover;
    }

    /**
     * Starts the launcher activity as the host does, once the work begun before has ended: the services
     * it starts run at once, and one that finishes in onCreate is not started. Returns it if it stays.
     */
    protected MainActivity launch() {
        settle();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).create();
        settle();
        if (main.get().isFinishing()) {
            main.destroy();
            return null;
        }
        endTask();
        task.add(main.start().postCreate(null).resume().visible());
        return main.get();
    }

    /**
     * Opens the activity the app asked for, as the host does: the top one pauses and stops (or ends, when it
     * finished itself), and a new task (CLEAR_TASK) ends all others.
     */
    protected <T extends Activity> ActivityController<T> go(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The activity the app asked for opens in the task. */
    @Override
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        return go(type);
    }

    /**
     * Opens an activity on top of the task for an intent from outside, such as a link in a mail. One that
     * finishes in onCreate is ended there, as the host does.
     */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<?> top = task.isEmpty() ? null : task.get(task.size() - 1);
        pause(top);
        ActivityController<T> next = Robolectric.buildActivity(type, intent).create();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            endTask();
        } else if (top != null && top.get().isFinishing()) {
            task.remove(top);
            top.stop().destroy();
        } else if (top != null) {
            top.stop();
        }
        if (next.get().isFinishing()) {
            return next.destroy();
        }
        task.add(next.start().postCreate(null).resume().visible());
        return next;
    }

    /** The top activity finished: the host hands its result to the one below, resumes that and ends it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> back(Class<T> type) {
        ActivityController<?> top = task.remove(task.size() - 1);
        assertTrue(top.get() + " has not finished", top.get().isFinishing());
        ActivityController<T> below = (ActivityController<T>) task.get(task.size() - 1);
        assertEquals(type, below.get().getClass());
        pause(top);
        paused.remove(below);
        below.restart().start();
        shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
            shadowOf(top.get()).getResultIntent());
        below.resume();
        top.stop().destroy();
        return below;
    }

    /** While the app works, an activity that finished is paused at once, as the host does. */
    @Override
    protected void waitFor(String what, BooleanSupplier condition) {
        super.waitFor(what, () -> {
            for (ActivityController<?> activity : task) {
                if (activity.get().isFinishing()) {
                    pause(activity);
                }
            }
            return condition.getAsBoolean();
        });
    }

    private void pause(ActivityController<?> activity) {
        if (activity != null && paused.add(activity)) {
            activity.pause();
        }
    }

    /** The activity on top of the task. */
    protected Activity top() {
        return task.get(task.size() - 1).get();
    }

    /** The app goes to the background: its top activity pauses and stops. */
    protected void leave() {
        ActivityController<?> top = task.get(task.size() - 1);
        pause(top);
        top.stop();
    }

    /** The app comes back to the foreground. */
    protected void comeBack() {
        ActivityController<?> top = task.get(task.size() - 1);
        paused.remove(top);
        top.restart().start().resume();
    }

    private void endTask() {
        for (ActivityController<?> activity : task) {
            pause(activity);
            activity.stop().destroy();
        }
        task.clear();
    }

    /** The work a test left running ends with it, so none reaches the next test's app. */
    @After
    public void endTheWork() {
        settle();
    }

    /** A new process: nothing kept in memory, the preferences as stored. */
    protected void restart() {
        endTask();
        ApiManager.getInstance(app).setCredential(new UserCredential());
    }

    /** Time runs past the end of the session the app holds, in memory and as stored. */
    protected void outliveSession() {
        long past = System.currentTimeMillis() - 1000;
        UserCredential stored = SettingsManager.getCredential(app);
        stored.authTokenExpiresAt.set(past);
        SettingsManager.setCredential(app, stored);
        UserCredential.current(app).authTokenExpiresAt.set(past);
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** The message of the alert on top of the screen, or null. */
    protected static String alert() {
        AlertDialog dialog = topAlert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Answers the alert on top of the screen with the given button. */
    protected void clickAlert(int which) {
        waitFor("an alert", () -> topAlert() != null);
        AlertDialog dialog = topAlert();
        assertEquals("button " + which + " shown", View.VISIBLE, dialog.getButton(which).getVisibility());
        dialog.getButton(which).performClick();
        waitFor("the alert to close", () -> !dialog.isShowing());
    }

    private static AlertDialog topAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }
}
