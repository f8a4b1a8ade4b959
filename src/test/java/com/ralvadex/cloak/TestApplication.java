package com.ralvadex.cloak;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvadex.cloak.chat.client.ChatFcmMessageHandler;
import com.ralvadex.db.BaseProvider;
import com.ralvadex.db.TransactionCache;
import com.ralvadex.fcm.FcmManager;
import com.ralvadex.oauth.BoxSessionHelper;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.util.HttpUtil;
import com.ralvadex.ws.client.api.ApiManager;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

/**
 * MainApplication for tests. Robolectric creates the application again for every test in one process, where
 * Android starts a new process: the singletons that hold the last application are dropped, the static table
 * registry of BaseProvider and the FileProvider's resolved roots emptied, the broadcast manager renewed, and the
 * libraries' providers started, so that each start goes as on a device.
 */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            for (Class<?> type : new Class<?>[] {ApiManager.class, ApiHelper.class, HttpUtil.class, FcmManager.class,
                    TransactionCache.class, BoxSessionHelper.class}) {
                set(type, "instance", null);
            }
            set(MessageHelper.class, "sInstance", null);
            set(LocalBroadcastManager.class, "mInstance", null);
            set(FileProvider.class, "sCache", new HashMap<>());
            set(ChatFcmMessageHandler.class, "handler", null);
            set(BaseActivity.class, "lastActive", 0L);
            Field types = BaseProvider.class.getDeclaredField("tableTypes");
            types.setAccessible(true);
            ((Set<?>) types.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        startLibraryProviders();
        // no Google advertising-id service here: binding to it fails, as on a device without it (the Facebook
        // SDK would otherwise wait for it on an AsyncTask thread forever, and the pool runs dry)
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    /** Android creates the declared providers before the application; Robolectric only makes the app's own on use. */
    private void startLibraryProviders() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                if (!provider.name.startsWith("com.ralvadex.")) {
                    ((ContentProvider) Class.forName(provider.name).newInstance()).attachInfo(this, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
