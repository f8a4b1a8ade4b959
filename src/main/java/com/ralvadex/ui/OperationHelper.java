/*
 * Connects an OperationHandler to operation results delivered as local broadcasts. initCallbacks
 * scans the handler's public methods for @ResponseHandler, adding each response class's name as a
 * filter action and mapping the class to its method. listenForResults registers or unregisters one
 * receiver with LocalBroadcastManager. That receiver, made by createReceiver, posts each intent to
 * the handler's Handler, where handleCallBack rebuilds the response Model from the intent's JSON
 * bytes and invokeCallback calls the matching method. initCallbacks must run before registration,
 * since listenForResults skips registering while the filter has no actions.
 */
package com.ralvadex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.Response;

import java.lang.reflect.Method;

/**
 * Methods for handling local broadcast.
 */
public class OperationHelper {
    private static final String TAG = "OperationHelper";

    /**
     * Prefers a ServiceError parcelled in the intent under _operator_ex_status and falls back to
     * the response's own error. It may return null with only a logged warning, so callers must
     * handle null.
     */
    public static ServiceError getServiceError(Intent intent, Response response) {

        ServiceError serviceError = null;

        if (intent != null) {
            // Get the error status directly from intent.
            serviceError = intent.getParcelableExtra("_operator_ex_status");
        }

        if (serviceError == null) {
            if (response != null) {
                serviceError = response.getServiceError();
            }
        }

        if (serviceError == null
                || TextUtil.isEmpty(serviceError.getMessage())) {
            Log.w(TAG, "Unable to extract service error from response.");
        }

        return serviceError;
    }

    public static void initCallbacks(OperationHandler handler) {
        // A non-empty callback map means this already ran, so each handler is scanned only once.
        if (handler.getCallbacks().size() > 0)
            return;

        Class<?> type = handler.getClass();
        // getMethods sees only public methods, inherited ones included; if two name the same
        // response class, the later one in the array replaces the earlier in the map.
        Method[] methods = type.getMethods();

        for (Method method : methods) {
            ResponseHandler respHandler =
                    method.getAnnotation(ResponseHandler.class);
            if (respHandler == null)
                continue;

            Class<?> respClass = respHandler.value();
            Log.d(TAG, "Adding action : " + respClass);
            // The action is the class's full name, matching the intent action that getResponse
            // reads as the model type.
            handler.getFilter().addAction(respClass.getName());
            handler.getCallbacks().put(respClass, method);
        }
    }

    /**
     * Deserialize model.
     */
    private static Model getModel(Intent intent, String type, String key) {
        // Returns null when type is empty, names a class that is not a Model, or any step fails,
        // such as an unknown class, no accessible no-argument constructor or bad JSON; failures
        // are printed, never thrown.
        if (TextUtil.isEmpty(type)) {
            Log.d(TAG, "Model type is empty. skip.");
            return null;
        }

        try {
            Class<?> modelType = Class.forName(type);

            if (!Model.class.isAssignableFrom(modelType)) {
                Log.d(TAG, "Unable to determine model type from operation: " + type);
                return null;
            }

            Model model = (Model) modelType.newInstance();
            byte[] data = intent.getByteArrayExtra(key);
            model.fromJson(data);
            return model;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

   public static Model getRequest(Intent intent) {
        return getModel(intent, intent.getStringExtra("_api_operator_ex_request_type"),
                "_api_operator_ex_request");
    }

    public static Model getResponse(Intent intent) {

        // The intent action wins over the response-type extra; intents reaching the receiver match
        // the filter, whose actions are response class names.
        String respType = Optional.ofNullable(intent.getAction())
                .orElse(intent.getStringExtra("_api_operator_ex_response_type"));

        return getModel(intent, respType, "_api_operator_ex_response");
    }

    /**
     * Process the callback from service.
     */
    public static void handleCallBack(OperationHandler handler, Intent intent) {
        // An undecodable response throws, and callback failures are rethrown as RuntimeException,
        // so errors surface on the thread running the posted task.
        Model response = getResponse(intent);

        if (response == null)
            throw new RuntimeException("Unable to decode response from intent.");

        try {
            invokeCallback(handler, response.getClass(), intent, response);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Invoke the callback method that handles the response.
     * The callback method can have 0 or more parameters where each parameter can be
     * a subclass of Model or Intent.
     * The Model parameter should be one of the Response object.
     */
    public static void invokeCallback(OperationHandler handler, Class<?> modelType,
                                      Intent intent, Model response) {
        // Lookup is by exact class, so a response whose class has no entry is skipped with a log
        // line. Arguments are filled by parameter type in order: a method taking (SomeResponse r,
        // Intent i) gets (response, intent), and any parameter that is neither a Model nor an
        // Intent throws.
        try {
            Method method = handler.getCallbacks().get(modelType);

            if (method == null) {
                Log.d(TAG, "No response handler for: " + modelType);
                return;
            }

            Class<?>[] types = method.getParameterTypes();

            if (types == null || types.length == 0) {
                method.invoke(handler);
                return;
            }

            Object[] args = new Object[types.length];

            int i = 0;

            for (Class<?> type : types) {
                if (Model.class.isAssignableFrom(type)) {
                    args[i] = response;
                } else if (Intent.class.isAssignableFrom(type)) {
                    args[i] = intent;
                } else {
                    throw new RuntimeException("Parameter type not allowed in callback: " + type);
                }

                i++;
            }

            method.invoke(handler, args);

        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static BroadcastReceiver createReceiver(final OperationHandler handler) {
        // The receiver ignores intents while the handler is unregistered. Each accepted intent
        // runs later through the handler's Handler instead of inside onReceive.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (!handler.isRegistered())
                    return;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LogUtil.getTag(), "Handling callback: " + intent.getAction());
                        handleCallBack(handler, intent);
                    }
                };
                handler.getHandler().post(task);
            }
        };
    }

    public static void listenForResults(OperationHandler handler,
            BroadcastReceiver receiver, boolean register) {
        // Returns when register matches the current state, so repeated calls neither register
        // twice nor unregister an absent receiver. The same receiver must be passed for
        // unregistering, and the flag is updated even when registration is then skipped for an
        // empty filter.
        if (register == handler.isRegistered()) {
            return;
        }

        handler.setRegistered(register);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(handler.getContext());

        if (!register) {
            Log.d(getTag(), "unregistering listener");
            manager.unregisterReceiver(receiver);
        } else {

            int actionCount= handler.getFilter().countActions();

            if (actionCount== 0)
                return;

            manager.registerReceiver(receiver, handler.getFilter());
            Log.d(getTag(), "registered listener");
        }
    }

    private static String getTag() {
        return LogUtil.getTag();
    }
}
