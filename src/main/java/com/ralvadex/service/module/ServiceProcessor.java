/*
 * Base class for service processors that turns a subclass's doWork into a single ServiceError
 * result. process() validates the input and sleeps for any positive delay on a CompositeInput. It
 * then checks the session when the subclass requires one, calls doWork, and maps thrown exceptions
 * to error codes. In every path it ends by marking a CompositeOutput as completed, with success
 * meaning error code 0. Subclasses use the helpers for the service context, a lazily created API
 * client and the logged-in user. They also use them to broadcast progress under the response
 * type's class name.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.compat.function.Supplier;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.CompositeInput;
import com.ralvadex.service.model.CompositeOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.IOException;

public abstract class ServiceProcessor {

    //-- static variables
    protected static final int BATCH_SIZE = 50;

    //-- instance variables
    private BaseService context;
    /**
     * Null until the first getApiClient call, then cached for the life of this processor.
     */
    private ApiClient apiClient = null;
    private Class<? extends Model> requestType;
    /**
     * The response type's class name is the key under which sendStatusUpdate broadcasts progress.
     */
    private Class<? extends Model> responseType;

    public ServiceProcessor(BaseService context, Class<? extends Model> requestType, Class<? extends Model> responseType) {
        this.context = context;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    public BaseService getContext() {
        return context;
    }

    public ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = ApiManager.getInstance(getContext()).getClient();
        }

        return apiClient;
    }

    public UserCredential getUserCredential() {
        return UserCredential.load(getContext());
    }

    /**
     * An empty user throws ServiceException(CLIENT_NO_CREDENTIAL), which process() catches and
     * returns as the result.
     */
    public String getCurrentUser() {
        String user = getUserCredential().user.get();
        Log.d(LogUtil.getTag(), "Current user is: " + user);
        if (TextUtil.isEmpty(user)) {
            Log.w(LogUtil.getTag(), "No login user? Abort.");
            throw new ServiceException(LocalError.CLIENT_NO_CREDENTIAL);
        }

        return user;
    }

    public Class<? extends Model> getRequestType() {
        return requestType;
    }

    public Class<? extends Model> getResponseType() {
        return responseType;
    }

    /**
     * Sends an intermediate update with completed false. The final completed flag is set only by
     * process(). For example, total 100 and progress 90 reports 90 of 100.
     */
    public void sendStatusUpdate(ServiceError error, long total, long progress, String progressMessage) {
        CompositeOutput result = new CompositeOutput();
        result.completed.set(false);
        result.successful.set(error.getCode() == 0L);
        result.total.set(total);
        result.progress.set(progress);
        result.progressMessage.set(progressMessage);

        Log.d(LogUtil.getTag(), "ResponseType: " + getResponseType().getName());
        getContext().sendLocalBroadcast(new Intent(), getResponseType().getName(), error, result);
    }

    // Sub-class should implement the following two methods, instead of process(), in most cases.
    public abstract ServiceError doWork(Intent intent, Model input, Model result) throws Exception;

    /**
     * Subclasses that need a logged-in session override this to return true.
     */
    protected boolean sessionRequired() {
        return false;
    }

    protected boolean hasSession() {
        return UserCredential.load(getContext()).hasSession();
    }

    public ServiceError process(Intent intent, Model input, Model result) {
        ServiceError error = null;

        try {
            // Validation runs before any delay or session check. A validation exception is mapped
            // by the catch blocks below like any other failure.
            input.validateProperties();
            if (input instanceof CompositeInput) {
                CompositeInput compInput = (CompositeInput) input;
                if (compInput.delay.exists()) {
                    // A missing, zero or negative delay skips the sleep.
                    long duration = compInput.delay.orElse(0L);
                    if (duration > 0) {
                        try {
                            Thread.sleep(duration);
                        } catch (InterruptedException ex) {
                            // An interrupted sleep is only printed, and processing continues to
                            // the session check and doWork.
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (sessionRequired() && !hasSession()) {
                error = LocalError.CLIENT_NO_SESSION;
                // Returning here still runs the finally block, so a composite output is marked
                // completed with this error.
                return error;
            }

            error = doWork(intent, input, result);
        } catch (ServiceException e) {
            error = e.getServiceError();
            Log.w(LogUtil.getTag(), "Received ServiceException: " + error.toString());
        } catch (IOException e) {
            Log.w(LogUtil.getTag(), "Received IOException: ", e);
            error = LocalError.CLIENT_IO_EXCEPTION;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Received Exception: ", e);
            error = LocalError.CLIENT_EXCEPTION;
        } finally {
            // Also covers a doWork that returns null. The caller never receives a null error.
            if (error == null) {
                Log.e(LogUtil.getTag(), "Error code not set in the processor.");
                error = LocalError.CLIENT_EXCEPTION;
            }

            if (result instanceof CompositeOutput) {
                CompositeOutput compResult = (CompositeOutput) result;
                compResult.completed.set(true);
                // Success is defined only by error code 0.
                boolean successful = error.getCode() == 0L;
                Log.d(LogUtil.getTag(), "Error code successful: " + successful);
                compResult.successful.set(successful);
            }
        }

        return error;
    }

    /**
     * Wraps an error in a supplier for orElseThrow-style calls on optional input properties. Each
     * get() creates a new exception.
     */
    public static Supplier<ServiceException> exceptionSupplier(final ServiceError error) {
        return new Supplier<ServiceException>() {
            @Override
            public ServiceException get() {
                return new ServiceException(error);
            }
        };
    }
}
