package com.ralvadex.cloak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.LoginActivity;
import com.ralvadex.common.R;
import com.ralvadex.service.BaseService;
import com.ralvadex.stubs.StubServer;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.ServiceApi;
import com.ralvadex.ws.client.api.TaskExecutor;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would, against the REST replacement from stubs/ on loopback: one server for the
 * whole run, the app pointed at it through the ralvadex_api preference, the services the app starts run
 * the way Android would run them, and the main looper turned while a job is under way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class AppTestBase {

    protected static StubServer server;

    protected Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        SettingsManager.setString(app, "ralvadex_api", server.apiSettingsJson());
        ApiManager.getInstance(app).setServiceApi(JsonUtil.fromJson(ServiceApi.class, server.apiSettingsJson()));
    }

    /**
     * Android ends the process after a run; here the next test's application shares this one's threads, so the
     * work the app still has under way is let finish (20 s at most) before it can reach the next application.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        ThreadPoolExecutor tasks = backgroundTasks();
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        while (tasks.getActiveCount() + loads.getActiveCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /** The pool the app's TaskExecutor runs its background work on. */
    protected static ThreadPoolExecutor backgroundTasks() {
        try {
            Field field = TaskExecutor.class.getDeclaredField("executor");
            field.setAccessible(true);
            return (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the work the app has started run to its end, as it would while the user looks at the screen: no service
     * intent waits, and no request, background task or AsyncTask runs, three turns of the main looper in a row.
     */
    protected void settle() {
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitLong("the app's work to end", () -> {
            boolean idle = shadowOf(app).peekNextStartedService() == null && ongoing().isEmpty()
                    && backgroundTasks().getActiveCount() == 0 && loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] > 2;
        });
    }

    private Map<?, ?> ongoing() {
        try {
            Field field = ApiHelper.class.getDeclaredField("ongoing");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(ApiHelper.getInstance(app));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As waitFor, for work that takes long on a busy machine (key generation): up to three rounds. */
    protected void waitLong(String what, BooleanSupplier condition) {
        for (int round = 1; ; round++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (round == 3) {
                    throw e;
                }
            }
        }
    }

    /** Turns the main looper and runs the services the app started until the condition holds (60 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each service intent the app started to a new instance of its service, as Android does. */
    protected void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (BaseService.class.getName().equals(name)) {
                Service service = Robolectric.buildService(BaseService.class, intent).create().get();
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Starts the activity the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Signs a user of the replacement in from the cover screen, as a person would, and opens the main screen. */
    protected ActivityController<MainActivity> signIn(String email, String password) {
        CoverActivity cover = start();
        click(cover, R.id.button_to_sign_in);
        LoginActivity login = next(cover, LoginActivity.class).get();
        setText(login, R.id.text_username, email);
        setText(login, R.id.text_password, password);
        click(login, R.id.button_sign_in);
        waitFor("the main screen", () -> isStarted(login, MainActivity.class));
        return next(login, MainActivity.class);
    }

    /** Opens the screen a signed-out user starts from. */
    protected CoverActivity start() {
        return Robolectric.buildActivity(CoverActivity.class).setup().get();
    }

    /**
     * The user signs out (as the screen lock's timeout does), and the app's work ends before another signs in, as a
     * person waits for a sign-out to finish: a request of the old session that the server answers after it ends clears
     * the stored session, and with it the session of whoever signed in meanwhile.
     */
    protected void signOut(ActivityController<MainActivity> main) {
        main.get().doLogout();
        main.pause().stop().destroy();
        settle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the launcher the sign-out opens is left: the next user signs in from the cover screen
        }
    }

    protected static boolean isStarted(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
    }

    /** The dialog the activity shows under that tag, once the main looper has turned; or null. */
    protected static BaseDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the dialog of that tag, or null. */
    protected static String tagged(FragmentActivity activity, String tag) {
        BaseDialog dialog = dialog(activity, tag);
        return dialog == null ? null : dialog.getArguments().getString(BaseDialog.ARG_MESSAGE);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
