/*
 * Application subclass holding process-wide state: a static instance set in onCreate, a set of
 * pending import URIs behind synchronized methods, the user info and the tab position. onCreate
 * also starts RalvaDexSDK.
 */
package com.ralvadex.cloak;

import android.net.Uri;

import androidx.multidex.MultiDexApplication;

import com.ralvadex.RalvaDexSDK;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.ws.client.model.user.UserInfo;

import java.util.HashSet;
import java.util.Set;

public class MainApplication extends MultiDexApplication {
    /**
     * This is null until onCreate runs, and getInstance returns it without synchronization.
     */
    private static MainApplication _instance;
    public String contactFragInd = "contact_type_select";
    ImageUtil imgUtil = new ImageUtil();
    /**
     * Guarded by this object's monitor through the synchronized methods, and a HashSet drops
     * duplicate URIs.
     */
    private Set<Uri> imports = new HashSet();
    public int tabPosition = 0;
    private UserInfo userInfo;

    public ImageUtil getImgUtil() {
        return this.imgUtil;
    }

    public static MainApplication getInstance() {
        return _instance;
    }

    // Returns the pending imports and clears them
    public synchronized Set<Uri> getImports() {
        Set<Uri> tmp;
        // Copying before clearing lets the caller iterate without holding the lock.
        tmp = new HashSet<>();
        tmp.addAll(this.imports);
        this.imports.clear();
        return tmp;
    }

    public synchronized void addImport(Uri data) {
        // A null URI is ignored.
        if (data != null) {
            this.imports.add(data);
        }
    }

    public synchronized void removeImport(Uri data) {
        if (data != null) {
            this.imports.remove(data);
        }
    }

    public synchronized void clearImports() {
        this.imports.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before RalvaDexSDK.init runs.
        _instance = this;
        RalvaDexSDK.init(this);
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
