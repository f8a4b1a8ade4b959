/*
 * Keeps one process-wide record of in-flight web service requests and of the sign-in and sign-out
 * flags. Callers pair start and end with the same request id. start records the request's model
 * class, and a GetAuthTokenRequest type turns signing-in on; end removes the id, turns signing-in
 * off and keeps the response as the current auth token response. Flag changes go to PropertyUtil
 * only when a value actually changes. Every instance method is synchronized on the instance, and
 * teardown drops the instance so the next getInstance builds a fresh one.
 */
package com.ralvadex.ui.helper;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PropertyUtil;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.common.Model;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiHelper {

    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile ApiHelper instance;

    private static final Object lock = new Object();

    /**
     * Holds the application context weakly; getInstance rebinds it once it has been collected.
     */
    private WeakReference<Context> context;

    /**
     * Maps request id to the model class passed to start; entries leave only through end or clear.
     */
    private Map<Long, Class<? extends Model>> ongoing = new ConcurrentHashMap<Long, Class<? extends Model>>();

    private boolean mSigningIn = false;

    private boolean signingOut = false;

    private GetAuthTokenResponse authTokenResponse;

    /**
     * Double-checked locking takes the lock only while no instance exists. c must be non-null,
     * since setContext calls getApplicationContext on it.
     */
    public static ApiHelper getInstance(Context c){
        ApiHelper result = instance;
        if(result == null){
            synchronized(lock){
                result = instance;
                if(result == null){
                    result = new ApiHelper(c);
                    instance = result;
                }
            }
        }

        if(result.getContext() == null){
            result.setContext(c);
        }

        return result;
    }

    public static void teardown(){
        synchronized(lock){
            if(instance != null){
                instance.clear();
            }
            instance = null;
        }
    }

    protected ApiHelper(Context c){
        setContext(c);
    }

    protected synchronized Context getContext() {
        return context.get();
    }

    protected synchronized void setContext(Context context) {
        this.context = new WeakReference<Context>(context.getApplicationContext());
    }

    public synchronized void clear(){
        ongoing.clear();
    }

    public synchronized void setSigningIn(boolean signingIn) {
        if(mSigningIn != signingIn){
            mSigningIn = signingIn;
            PropertyUtil.propertyChanged("signingIn", signingIn);
        }
    }

    public synchronized boolean isSigningIn() {
        return mSigningIn;
    }

    public synchronized void setSigningOut(boolean signingOut) {
        Log.d(LogUtil.getTag(), "In setSigningOut signingOut " + signingOut);
        if (this.signingOut != signingOut){
            Log.d(LogUtil.getTag(), "In setSigningOut set this.signingOut");
            this.signingOut = signingOut;
            PropertyUtil.propertyChanged("signingOut", signingOut);
        }
    }

    public synchronized boolean isSigningOut() {
        return signingOut;
    }

    public synchronized void resetSigningOut() {
        setSigningOut(false);
    }

    public synchronized void start(long requestId, Class<? extends Model> op){
        ongoing.put(requestId, op);
        if (GetAuthTokenRequest.class.isAssignableFrom(op)){
            setSigningIn(true);
        }
    }

    public synchronized void end(long requestId, Model r){
        // An unknown or already ended id yields null, so the flag and the stored response stay
        // untouched.
        Class<? extends Model> c = ongoing.remove(requestId);
        if (c != null && GetAuthTokenRequest.class.isAssignableFrom(c)){
            setSigningIn(false);
            // The model delivered for an auth-token request is cast to GetAuthTokenResponse and
            // stored as is, including null.
            authTokenResponse = (GetAuthTokenResponse) r;
        }
    }

    public synchronized GetAuthTokenResponse getAuthTokenResponse() {
        return authTokenResponse;
    }

    public synchronized void setAuthTokenResponse(GetAuthTokenResponse r) {
        authTokenResponse = r;
    }

    public synchronized boolean isOngoing(long requestId){
        return ongoing.containsKey(requestId);
    }

    /**
     * containsValue matches by class equality, so unlike start a subclass does not count as the
     * given op; null returns false.
     */
    public synchronized boolean isOngoing(Class<? extends Model> op){
        if(op == null){
            return false;
        }
        return ongoing.containsValue(op);
    }
}
