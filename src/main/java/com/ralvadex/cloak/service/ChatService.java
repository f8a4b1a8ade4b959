/*
 * Android service built on BaseService that registers its handlers through initService in the
 * constructor. It returns a local binder that hands clients the service object itself. It reacts
 * to two events: a refresh-chat request, where it does nothing, and the login response, where it
 * runs the base handling and then logs when the login succeeded for a non-empty user email.
 */
package com.ralvadex.cloak.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.service.BaseService;
import com.ralvadex.service.RequestHandler;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;

public class ChatService extends BaseService {

    private static final String TAG = "ChatService";

    private final IBinder binder = new ServiceBinder();

    public ChatService() {
        initService(getClass());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets a client in the same process call the service's methods directly once it is bound.
     */
    public class ServiceBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

    @Override
    @RequestHandler(RefreshChatInput.class)
    public void beforeRefreshChat(RefreshChatInput input, RefreshChatOutput output) {
    }

    @Override
    @ResponseHandler(GetAuthTokenResponse.class)
    public void afterLogin(GetAuthTokenRequest request, GetAuthTokenResponse response) {
        // The base handling runs first. The credential is then read from ApiManager, and the line
        // is logged only when the error is OK and the email is not empty.
        super.afterLogin(request, response);
        ApiManager api = ApiManager.getInstance(this);
        String email = api.getCredential().user.get();
        if (response.getServiceError() == ServiceError.OK && !TextUtils.isEmpty(email)) {
            Log.d(TAG, "Login completed.");
        }
    }

}
