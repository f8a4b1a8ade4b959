/*
 * Keeps process-wide API state: one lazily created instance owns the shared ApiClient, the service
 * endpoint, the user credential and a cached server clock. Clients ask it for timestamps when
 * signing requests, and logout and teardown clear the credential in place so every holder of that
 * object sees the change. It also listens for preference changes to resize the per-user
 * transaction cache and records cancelled request ids.
 */
package com.ralvadex.ws.client.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvadex.db.TransactionCache;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.GetTimestampRequest;
import com.ralvadex.ws.client.model.auth.GetTimestampResponse;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenResponse;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ApiManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final Object lock = new Object();

	private static ApiManager instance;
	
	/**
	 * Final and changed in place by setCredential, clearSession and teardown, so references
	 * returned by getCredential stay current.
	 */
	private final UserCredential credential = new UserCredential();
	private String gateway;
	private Context context;
	private ApiClient client;
	private ServiceApi api;

	/**
	 * Server time at the local moment stored in _lastTimestamp; both are read and written under
	 * _tsLock.
	 */
	private long _timestamp = 0L;
	private Date _lastTimestamp = null;
	private final Object _tsLock = new Object();
	
	/**
	 * Guards sessionClients; sessionFree is signalled when that set becomes empty.
	 */
	private Lock sessionLock = new ReentrantLock();
	private Condition sessionFree = sessionLock.newCondition();
	private Set<ApiClient> sessionClients = new HashSet<ApiClient>();

	/**
	 * 24 hours in milliseconds (86,400,000): how long a fetched server time is extrapolated before
	 * it is fetched again.
	 */
	private static final long TIMESTAMP_VALIDITY = 1000L * 60 * 60 * 24;

	private final Set<Long> mCancelled = new HashSet<Long>();
	
	private ApiManager(Context context) {
		this.context = context.getApplicationContext();
		this.api = ServiceApi.load(context);
		this.client = new ApiClient(this);
		
		Log.d(LogUtil.getTag(), "Service API:" + JsonUtil.toJsonString(this.api));
		
		SharedPreferences prefs = context.getSharedPreferences("ralvadex.prefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * The context is used only when the first instance is created; later calls return that
	 * instance whatever context they pass.
	 */
	public static ApiManager getInstance(Context context) {
		synchronized(lock) {
			if (instance==null) {
				instance = new ApiManager(context);
			}
			
			return instance;
		}
	}
	
	public static void teardown() {
		synchronized(lock) {
			ApiManager inst = ApiManager.instance;
			if (inst!=null) {
				UserCredential old = inst.getCredential();
				Context context = inst.getContext();
				
				SharedPreferences prefs = context.getSharedPreferences("ralvadex.prefs", Context.MODE_PRIVATE);
				prefs.unregisterOnSharedPreferenceChangeListener(instance);
				
				// The user's transactions are dropped from the in-memory cache before the
				// credential is cleared, then the singleton is discarded so the next getInstance
				// builds a new one.
				if (!old.user.isEmpty()) {
					TransactionCache.removeFromMemory(context, old.user.get());
				}
				
				old.clear();
				inst.setCredential(null);
				
				ApiManager.instance = null;
			}
		}
	}
	
	public String getGateway() {
		return this.gateway;
	}
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	public UserCredential getCredential() {
		return this.credential;
	}
	
	public void setCredential(UserCredential newCredential) {
		// Copying from the same object is skipped because clear() would wipe the source before
		// copyTo runs; a null argument leaves the credential as it is.
		if ((newCredential != null) && (newCredential != credential)) {
			credential.clear();
			newCredential.copyTo(credential);
		}
	}
	
	public Context getContext() {
		return context;
	}

	public ServiceApi getDefaultApi() {
		return ServiceApi.load(getContext());
	}
	
	public ServiceApi getServiceApi() {
		return this.api;
	}
	
	public void setServiceApi(ServiceApi api) {
		// null reloads the config from ServiceApi.load as a new object, while a custom api is
		// copied into the current object, so earlier holders of getServiceApi see the change.
		if (api==null)
			setDefaultApi();
		else
			setCustomApi(api);
		
		Log.d(LogUtil.getTag(), "Service endpoint set to " + JsonUtil.toJsonString(this.api));
	}

	private void setCustomApi(ServiceApi api) {
		if (api!=null)
			api.copyTo(this.api);
	}

	private void setDefaultApi() {
		this.api = ServiceApi.load(getContext());
	}

	public long getTimestamp() {
		Log.d(LogUtil.getTag(), "Getting timestamp.");
		
		synchronized(_tsLock) {
			// Extrapolates server time from elapsed local time: if the server gave T at the last
			// fetch and 10 minutes have passed, this returns T + 600,000.
			if (_lastTimestamp!=null) {
				Date now = new Date();
				long delta = now.getTime() - _lastTimestamp.getTime();
				
				if (delta < TIMESTAMP_VALIDITY) {
					Log.d(LogUtil.getTag(), "Timestamp is still fresh.");
					return _timestamp + delta;
				} else {
					Log.d(LogUtil.getTag(), "Timestamp may be invalid. Get from server.");
				}
			}
		}
		
		// The lock is not held during the network call, so concurrent callers may each fetch; on
		// failure the local clock is returned and the cached value is left unchanged.
		GetTimestampRequest request = new GetTimestampRequest(context);
		GetTimestampResponse response = new GetTimestampResponse();
		
		client.getResponse(request, response);
		if (response.timestamp.exists()) {
			synchronized(_tsLock) {
				_timestamp = response.timestamp.get();
				_lastTimestamp = new Date();
				return _timestamp;
			}
		} else {
			Log.w(LogUtil.getTag(), "Failed to get timestamp: " + response.errorCode.get() + ": " + response.errorMessage.get());
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Revokes the auth token on the server if a session exists, then clears
	 * the session and the stored credential.
	 * @return the result of the revoke call, or OK if there was no session
	 */
	public ServiceError logout() {
		ServiceError e = ServiceError.OK;
		// The revoke call is sent only when there is a session; the local session and the stored
		// credential are cleared whether or not it succeeds.
		if (hasSession()) {
			// send logout event
			RevokeAuthTokenRequest request = new RevokeAuthTokenRequest(context);
			RevokeAuthTokenResponse response = new RevokeAuthTokenResponse();
			client.getResponse(request, response);
			e = response.getServiceError();
		}
		clearSession();
		SettingsManager.setCredential(context, null);
		return e;
	}
	
	public void clearSession() {
		credential.clear();
	}
	
	public boolean hasSession() {
		return credential.hasSession();
	}
	
	public void releaseSession(ApiClient client) {
		sessionLock.lock();
		try {
			sessionClients.remove(client);
			Log.d(LogUtil.getTag(), "Session released: " + sessionClients.size());
			// Signals one waiter once no client holds the session; removing a client that is not
			// in the set changes nothing, but it still signals if the set is empty.
			if (sessionClients.size() <= 0)
				sessionFree.signal();
		} catch(Exception ex) {
		} finally {
			sessionLock.unlock();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("cache_size".equals(key)) {
			// cache size setting is in megabytes
			long cacheSize = ((long) SettingsManager.getCacheSize(context).intValue()) << 20;
			TransactionCache.setCacheSize(context, credential.user.get(), cacheSize);
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		// Unregisters the preference listener when the object is collected; failures are only
		// logged.
		if (context!=null) {
			try {
				SharedPreferences prefs = context.getSharedPreferences("ralvadex.prefs", Context.MODE_PRIVATE);
				prefs.unregisterOnSharedPreferenceChangeListener(this);
			} catch(Throwable th) {
				Log.w(LogUtil.getTag(), "Unable to close preference.", th);
			}
		}
		super.finalize();
	}

	public void tryCancel(Long requestId) {
		// Ids are recorded under the set's own monitor, and isCancelled only tests membership, so
		// a marked id stays cancelled.
		synchronized(mCancelled) {
			mCancelled.add(requestId);
		}
	}

	public Boolean isCancelled(Long requestId) {
		synchronized(mCancelled) {
			return mCancelled.contains(requestId);
		}
	}

	public ApiClient getClient() {
		return client;
	}
}
