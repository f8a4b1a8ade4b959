/*
 * Runs operations described by intents on worker threads and reports each outcome as a local
 * broadcast. onStartCommand passes the intent to runOperation, which rebuilds an Operator and
 * checks its types, the network and concurrency, marks the request ongoing in ApiHelper, then
 * submits runOp to TaskExecutor. runOp calls an annotated "before" method found by reflection,
 * then either the API client with retries or a registered ServiceProcessor, then an annotated
 * "after" method, and finally sendResult. The login, logout, password and FCM handlers keep the
 * stored credential, lock-screen hash and token record in step with server results.
 */
package com.ralvadex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvadex.crypto.AesCipher;
import com.ralvadex.fcm.FcmConfig;
import com.ralvadex.fcm.FcmUtil;
import com.ralvadex.fcm.RegTokenInfo;
import com.ralvadex.gateway.TokenUtil;
import com.ralvadex.oauth.OAuthUtil;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.service.module.AddRecipientsProcessor;
import com.ralvadex.service.module.CACertProcessor;
import com.ralvadex.service.module.CSREnrollmentCloakCertProcessor;
import com.ralvadex.service.module.CloakFileProcessor;
import com.ralvadex.service.module.CreateCloakWebLicensesProcessor;
import com.ralvadex.service.module.DownloadFileProcessor;
import com.ralvadex.service.module.GetDocKeyFromLicenseProcessor;
import com.ralvadex.service.module.ListCloakFilesProcessor;
import com.ralvadex.service.module.LoadAccountConfigsProcessor;
import com.ralvadex.service.module.LoadAccountProcessor;
import com.ralvadex.service.module.LoadCompanyGroupProcessor;
import com.ralvadex.service.module.LoadGroupMembersProcessor;
import com.ralvadex.service.module.LoadUserProfileAndAccountConfigsProcessor;
import com.ralvadex.service.module.RefreshChatProcessor;
import com.ralvadex.service.module.RefreshLicenseProcessor;
import com.ralvadex.service.module.RegisterCloakCertProcessor;
import com.ralvadex.service.module.ResourceKeyProcessor;
import com.ralvadex.service.module.RevokeCloakCertProcessor;
import com.ralvadex.service.module.SendChatProcessor;
import com.ralvadex.service.module.SendLicenseReplyProcessor;
import com.ralvadex.service.module.SendLicenseSolicitationProcessor;
import com.ralvadex.service.module.ServiceProcessor;
import com.ralvadex.service.module.UncloakFileProcessor;
import com.ralvadex.service.module.UploadFileProcessor;
import com.ralvadex.service.module.UserProcessor;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.ui.helper.FileHelper;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.DateUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PasswordUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.TaskExecutor;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenResponse;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordRequest;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenRequest;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenResponse;
import com.ralvadex.ws.client.model.group.QueryGroupsRequest;
import com.ralvadex.ws.client.model.group.QueryGroupsResponse;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertRequest;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertResponse;
import com.ralvadex.ws.client.model.key.RegisterCloakCertRequest;
import com.ralvadex.ws.client.model.key.RegisterCloakCertResponse;
import com.ralvadex.ws.client.model.key.RevokeCloakCertRequest;
import com.ralvadex.ws.client.model.key.RevokeCloakCertResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BaseService extends Service {

	/**
	 * Number of attempts the two-argument process makes; each attempt is one getResponse call.
	 */
	public static final int RETRY = 3;
	/**
	 * First wait in milliseconds after a retryable failure. Each wait adds up to 999 ms of jitter
	 * and then doubles.
	 */
	public static final long BACKOFF = 2000; // 2 seconds

	/**
	 * Shared by every instance; supplies the jitter for the retry waits in process.
	 */
	private static Random random = new Random();

	/**
	 * Assigned only in onCreate, so runOperation and sendResult depend on the service having been
	 * created.
	 */
	private ApiHelper apiHelper;

	private Map<Class<?>, Method> requestHandlers = new HashMap<Class<?>, Method>();
	private Map<Class<?>, Method> responseHandlers = new HashMap<Class<?>, Method>();
	/**
	 * Keyed by each processor's request type; a processor registered later with the same type
	 * replaces the earlier one.
	 */
	private Map<Class<?>, ServiceProcessor> compositeProcessors = new HashMap<Class<?>, ServiceProcessor>();
	/**
	 * The same binder instance is returned to every client that binds.
	 */
	private final IBinder binder = new ServiceBinder();

	protected void registerProcessor(ServiceProcessor processor) {
		compositeProcessors.put(processor.getRequestType(), processor);
	}

	protected ServiceProcessor getProcessor(Class<?> type) {
		return compositeProcessors.get(type);
	}

	/**
	 * Handler scanning runs before processor registration. Each processor gets a reference to this
	 * service before onCreate has run.
	 */
	public BaseService() {

		initService(getClass());

		registerProcessor(new ResourceKeyProcessor(this));
		registerProcessor(new UploadFileProcessor(this));
		registerProcessor(new DownloadFileProcessor(this));
		registerProcessor(new LoadGroupMembersProcessor(this));
		registerProcessor(new RefreshChatProcessor(this));
		registerProcessor(new SendChatProcessor(this));
		registerProcessor(new LoadAccountProcessor(this));
		registerProcessor(new UserProcessor(this));
		registerProcessor(new LoadCompanyGroupProcessor(this));
		registerProcessor(new CloakFileProcessor(this));
		registerProcessor(new UncloakFileProcessor(this));
		registerProcessor(new ListCloakFilesProcessor(this));
		registerProcessor(new RefreshLicenseProcessor(this));
		registerProcessor(new SendLicenseSolicitationProcessor(this));
		registerProcessor(new SendLicenseReplyProcessor(this));
		registerProcessor(new AddRecipientsProcessor(this));
		registerProcessor(new RegisterCloakCertProcessor(this));
		registerProcessor(new CSREnrollmentCloakCertProcessor(this));
		registerProcessor(new RevokeCloakCertProcessor(this));
		registerProcessor(new CreateCloakWebLicensesProcessor(this));
		registerProcessor(new GetDocKeyFromLicenseProcessor(this));
		registerProcessor(new CACertProcessor(this));
		registerProcessor(new LoadAccountConfigsProcessor(this));
		registerProcessor(new LoadUserProfileAndAccountConfigsProcessor(this));
	}

	/**
	 * getMethods lists public methods, inherited ones included, so public annotated handlers
	 * declared in a subclass are found too. A request handler is mapped only if its annotation
	 * names a Request subtype, it has exactly two parameters, and the first parameter's type is
	 * exactly that class. Methods that fail these checks are skipped without a warning; if
	 * RefreshChatInput is not a Request subtype, beforeRefreshChat is never mapped.
	 */
	protected void initService(Class<? extends BaseService> serviceClass) {
		Method[] methods = getClass().getMethods();
		for (Method m : methods) {

			RequestHandler req = m.getAnnotation(RequestHandler.class);
			if (req != null) {
				if (Request.class.isAssignableFrom(req.value())
						&& m.getParameterTypes().length == 2
						&& req.value() == m.getParameterTypes()[0]) {
					Log.d(LogUtil.getTag(),"Adding handler for service = "
									+ getClass() + ", request = "
									+ req.value() + ", method=" + m.getName()
							);

					requestHandlers.put(req.value(), m);
				}
			}

			// Response handlers are matched on the second parameter instead, which must be exactly
			// the annotated Response subtype.
			ResponseHandler resp = m.getAnnotation(ResponseHandler.class);
			if (resp != null) {
				if (Response.class.isAssignableFrom(resp.value())
						&& m.getParameterTypes().length == 2
						&& resp.value() == m.getParameterTypes()[1]) {
					Log.d(LogUtil.getTag(),"Adding handler for service = "
									+ serviceClass.getClass() + ", response = "
									+ resp.value() + ", method=" + m.getName()

							);
					responseHandlers.put(resp.value(), m);
				}
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		apiHelper = ApiHelper.getInstance(this);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The intent is null when the system restarts a sticky service with no pending start, so there
	 * is nothing to run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			runOperation(intent);
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	public void runOperation(final Intent intent) {

		final Operator op = Operator.fromIntent(this, intent);

		// Each early return still calls sendResult, so a caller waiting for the response-type
		// broadcast gets an error instead of silence.
		if (op.getRequestType() == null || op.getResponseType() == null) {
			Log.w(LogUtil.getTag(),"Request/response types not set. Don't know what to do.");
			sendResult(intent, LocalError.CLIENT_EXCEPTION);
			return;
		}

		if (op.isNetworkRequired() && !isNetworkAvailable()) {
			Log.w(LogUtil.getTag(),"Network is required but not available.");
			sendResult(intent, LocalError.CLIENT_NETWORK_UNAVAILABLE);
			return;
		}

		Log.d(LogUtil.getTag(),"isConcurrentAllowed: " + op.isConcurrentAllowed());
		Log.d(LogUtil.getTag(),"op: " + JsonUtil.toJsonString(op));

		// When the same request type is already ongoing and concurrency is off, the intent is
		// dropped. The error broadcast is suppressed if the operator ignores concurrency errors.
		if (!op.isConcurrentAllowed() && apiHelper.isOngoing(op.getRequestType())) {
			if (!op.isConcurrencyErrorIgnored()) {
				sendResult(intent, LocalError.CLIENT_CONCURRENT_OP_NOT_ALLOWED);
			}
			return;
		}

		// Marking the type ongoing before the task is submitted means a second intent of that type
		// arriving before the worker starts is rejected by the check above.
		apiHelper.start(op.getRequestId(), op.getRequestType());

		if (!apiHelper.isOngoing(op.getRequestType())) {
			Log.w(LogUtil.getTag(),"Operation is not on going after start. FIXME!!!");
		}

		TaskExecutor.submit(this, new Runnable() {
			@Override
			public void run() {
				runOp(intent, op);

				Log.d(LogUtil.getTag(),"After runOp");

			}
		});

	}

	/**
	 * Runs on a TaskExecutor thread and always ends in one sendResult call, carrying the response
	 * object even when an exception cut processing short.
	 */
	protected void runOp(final Intent intent, final Operator op) {
		Model request = op.getRequest();
		Model response = op.getResponse();
		ServiceError result = ServiceError.OK;
		try {

			Method m = requestHandlers.get(op.getRequestType());
			boolean process = true;
			if (m != null) {
				// A void handler returns null and processing goes on. A return value that
				// TextUtil.asBoolean reads as false skips both the main step and the response
				// handler, but the result stays OK. beforeUpdateFcmToken uses this to report
				// success without a server call.
				Object res = m.invoke(this, new Object[] { request, response });
				if (res != null && !TextUtil.asBoolean(res, true)) {
					process = false;
				}
			}

			if (process) {
				// A Request/Response pair goes through the retrying API client and takes its error
				// from the response. Anything else goes to the processor registered for the
				// request type; with no processor the result stays OK.
				if (request instanceof Request && response instanceof Response) {
					process((Request) request, (Response) response);
					result = ((Response) response).getServiceError();
				} else {
					ServiceProcessor sp = getProcessor(op.getRequestType());
					if (sp != null) {
						result = sp.process(intent, request, response);
					}
				}

				// The response handler runs whatever the service error is, so each after-handler
				// must check the error itself, as afterLogin does.
				m = responseHandlers.get(op.getResponseType());
				if (m != null) {
					m.invoke(this, new Object[] { request, response });
				}
			}

		} catch (ServiceException e) {
			result = e.getServiceError();
			Log.w(LogUtil.getTag(),"Service exception occurred for request: "
							+ op.getRequestType() + ": "
							+ result.getMessage());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ServiceException) {
				result = ((ServiceException) e.getCause()).getServiceError();
				Log.w(LogUtil.getTag(),"Service exception occurred for request: "
								+ op.getRequestType() + ": "
								+ result.getMessage());
			} else {
				result = LocalError.CLIENT_EXCEPTION;
				Log.e(LogUtil.getTag(),"Exception in Operation: " + op.getRequestType(), e);
			}
		} catch (Exception e) {
			result = LocalError.CLIENT_EXCEPTION;
			Log.e(LogUtil.getTag(),"Exception in Operation: " + op.getRequestType(), e);
		}

		Log.d(LogUtil.getTag(),"Before sendResult");
		sendResult(intent, result, response);
		Log.d(LogUtil.getTag(),"After sendResult");
	}

	protected void sendResult(Intent req, ServiceError status) {
		sendResult(req, status, null);
	}

	/**
	 * Ends the ApiHelper record for the request id found in the intent. That id is 0 when the
	 * extra is absent.
	 */
	protected void sendResult(Intent req, ServiceError status, Model response) {

		long requestId = req.getLongExtra("_operator_ex_request_id", 0);
		apiHelper.end(requestId, response);

		// The type becomes the broadcast action, so receivers filter on a response class name.
		// Without a response object, the type comes from the intent or falls back to the base
		// Response class.
		String type = null;
		if (response != null) {
			type = response.getClass().getName();
		} else {
			type = req.getStringExtra("_api_operator_ex_response_type");
			if (TextUtil.isEmpty(type)) {
				type = Response.class.getName();
			}
		}

		// A 401 or 403 clears the stored session unless its code is PERMISSION_DENIED or
		// CERTIFICATE_EXPIRED. An expired token answered with 401 and another code therefore logs
		// the user out locally before the broadcast goes out.
		if (status.getStatus() == 401 || status.getStatus() == 403) {
			if (status.getCode() != ServiceError.PERMISSION_DENIED.getCode()
			    && status.getCode() != ServiceError.CERTIFICATE_EXPIRED.getCode()) {
                Log.w(LogUtil.getTag(), "User not authenticated or not authorized." +
                        " Clearing session.");
                UserCredential.clearSession(this);
            }
		}

		Log.d(LogUtil.getTag(),"bf sendLocalBroadcast");
		// A fresh intent takes every extra of the request intent, so the request id and types
		// travel back with the result, but the request intent's action does not.
		sendLocalBroadcast(new Intent().putExtras(req), type, status, response);
	}

	/**
	 * Before serialising, the error is written into a Response model, so the JSON and the status
	 * extra agree. Receivers read the status under the same key that getStatus uses.
	 */
	public void sendLocalBroadcast(Intent data, String type, ServiceError error, Model model) {
		data.putExtra("_operator_ex_status", error);
		data.setAction(type);

		if (model != null) {
			if (model instanceof Response) {
				((Response) model).withServiceError(error);
			}
			data.putExtra("_api_operator_ex_response_type", model.getClass().getName());
			data.putExtra("_api_operator_ex_response", model.toJson());
		} else {
			data.putExtra("_api_operator_ex_response_type", type);
		}

		Log.d(LogUtil.getTag(),"Sending broadcast : action=" + data.getAction()
        + " error=" + error.getCode() + " msg=" + error.getMessage());

		LocalBroadcastManager.getInstance(this).sendBroadcast(data);

		Log.d(LogUtil.getTag(),"sendBroadcast completed");
	}

	/**
	 * A network that is still CONNECTING counts as available. A missing manager, no active network
	 * or any exception gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean conn = false;

		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr == null) {
				return false;
			}
			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			if (activeInfo == null) {
				return false;
			} else {
				NetworkInfo.State state = activeInfo.getState();

				if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
					conn = true;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return conn;
	}

	/**
	 * Reads the status under the key that sendLocalBroadcast and setStatus write.
	 */
	public static ServiceError getStatus(Intent data) {
		Log.d(LogUtil.getTag(),"GET_EX_STATUS:_operator_ex_status");
		return (ServiceError) data.getParcelableExtra("_operator_ex_status");
	}

	public static Intent setStatus(Intent data, ServiceError status) {
		Log.d(LogUtil.getTag(),"PUT_EX_STATUS:_operator_ex_status:" + status.getStatus());
		return data.putExtra("_operator_ex_status", status);
	}

	public void process(Request request, Response response) {
		process(request, response, RETRY, BACKOFF);
	}

	/**
	 * Only connect failures and IO exceptions are retried; any other error, or success, ends the
	 * loop at once. With a backoff of 2000 and jitter of 500, the first wait is 2500 ms and
	 * backoff becomes 5000; a jitter of 300 next makes the second wait 5300 and backoff 10600. A
	 * retry count of zero or less makes no call and leaves the response as given.
	 */
	public void process(Request request, Response response, int retry, long backoff) {
		ApiManager apiManager = ApiManager.getInstance(this);
		ApiClient apiClient = apiManager.getClient();

		if (backoff <= 0) {
			backoff = 0;
		}

		for (int i = 0; i < retry; i++) {
			apiClient.getResponse(request, response);
			if (response.isOk()) {
				break;
			} else {
				ServiceError status = response.getServiceError();
				if (status == LocalError.CLIENT_CONNECT_FAILED || status == LocalError.CLIENT_IO_EXCEPTION) {
				    Log.w(LogUtil.getTag(), "Connection/io error occurred.");
					long wait = backoff + random.nextInt(1000);
					try {
						Thread.sleep(wait);
						backoff = wait * 2;
					} catch (InterruptedException e) {
						Log.w(LogUtil.getTag(), "Unable to sleep.", e);
						break;
					}
                } else {
                    Log.w(LogUtil.getTag(), "Fatal error occurred. Do not retry.");
                    break;
                }
			}
		}
	}

	/**
	 * Lets bound clients call this service's public methods directly.
	 */
	public class ServiceBinder extends Binder {
		public BaseService getService() {
			return BaseService.this;
		}
	}

	/**
	 * Sets the signing-in flag first, then prepares credentials by method. For a password, the
	 * UTF-8 bytes are AES-CBC encrypted with the app secret as the key, and the ciphertext and IV
	 * are sent as Base64. OAuth login with no user resolves the email from the provider. A gateway
	 * token login without a signature asks TokenUtil for one. Any failure throws a
	 * ServiceException, which runOp turns into the broadcast error.
	 */
	@RequestHandler(GetAuthTokenRequest.class)
	public boolean beforeLogin(GetAuthTokenRequest request, GetAuthTokenResponse response) {
		Log.d(LogUtil.getTag(),"In BaseService beforeLogin");
		ApiHelper.getInstance(this).setSigningIn(true);

		AuthMethod method = request.method.get();
		if (method == AuthMethod.PASSWORD) {
			String password = request.userPassword.get();
			byte[] s = password == null ? null : password.getBytes(Charset.forName("UTF-8"));
			byte[] secret = request.appSecret.asBytes();

			if (TextUtil.isEmpty(s) || TextUtil.isEmpty(secret)) {
				Log.w(LogUtil.getTag(), "User password is empty or app key is empty.");
				throw new ServiceException(LocalError.CLIENT_EXCEPTION);
			}

			try {
				// A fresh random IV for each login makes the same password encrypt to different
				// ciphertext each time.
				byte[] iv = AesCipher.randomIV();
				String encrypted = AesCipher.cbc().withIV(iv).encrypt(s).withKey(secret).asBase64();
				request.password.set(encrypted);
				request.iv.set(TextUtil.asBase64(iv));
			} catch (Exception e) {
				Log.w(LogUtil.getTag(), "Failed to encrypt user password.", e);
				throw new ServiceException(LocalError.CLIENT_EXCEPTION);
			}

		} else if (method == AuthMethod.OAUTH && request.user.isEmpty()) {

			String provider = request.oauthProvider.get();
			String token = request.oauthToken.get();

			if (TextUtil.isEmpty(provider) || TextUtil.isEmpty(token)) {
				Log.w(LogUtil.getTag(), "OAuth login requested with no provider/token.");
				throw new ServiceException(LocalError.CLIENT_EXCEPTION);
			}

			OAuthUtil.OAuthUser user = OAuthUtil.getUser(this, provider, token);
			// A provider that returns no user, or a user without a valid email, is reported as
			// LOGIN_FAILED rather than as a client error.
			if (user == null) {
				throw new ServiceException(ServiceError.LOGIN_FAILED);
			}
			if (!TextUtil.isValidEmail(user.getEmail())) {
				Log.w(LogUtil.getTag(), "Unable to get email info from oauth provider.");
				throw new ServiceException(ServiceError.LOGIN_FAILED);
			}
			request.user.set(user.getEmail());
		} else if (method == AuthMethod.GATEWAY_TOKEN) {
            if(request.gatewaySignature.isEmpty()) {
                TokenUtil.requestSignature(request);
            }
        }

		// Temp files are cleared only once the request has passed every check above.
		FileHelper.clearTempFiles(this);
		return true;
	}

	@ResponseHandler(GetAuthTokenResponse.class)
	public void afterLogin(GetAuthTokenRequest request, GetAuthTokenResponse response) {

		// Cleared on every completed login, whatever the outcome, because runOp always reaches
		// this handler once the login step has run.
		ApiHelper.getInstance(this).setSigningIn(false);

		if (response.getServiceError() == ServiceError.OK) {
			// Credentials are loaded and then overwritten field by field, and saved only on
			// success, so a failed login leaves the previous credential untouched. They go into a copy:
			// another thread's load copies the saved (old) credential into the in-memory one meanwhile.
			UserCredential cred = new UserCredential();
			UserCredential.load(this).copyTo(cred);
			cred.user.set(request.user);
			cred.authMethod.set(request.method);
			cred.oauthProvider.set(request.oauthProvider);
			cred.authTokenId.set(response.tokenId);
			cred.authToken.set(response.token);
			cred.authTokenExpiresAt.set(response.expiresAt);
			Log.d(LogUtil.getTag(),"account: " + response.account);
			cred.account.set(response.account);
			cred.accountRole.set(response.accountRole);
			cred.cacheKey.set(response.cacheKey);
			cred.actionRequired.set(response.actionRequired);
			cred.tokenAccountName.set(request.tokenAccountName);
			cred.gatewayTokenId.set(request.gatewayTokenId);
			cred.gatewayUserId.set(request.gatewayUserId);
			cred.save(this);
			// Only password logins fill userPassword, so OAuth and gateway logins leave the stored
			// lock-screen hash unchanged.
			if (!request.userPassword.isEmpty()) {
				// The lock screen checks the password against this hash.
				SettingsManager.setPin(this, PasswordUtil.getHashedPassword(request.user.get(), request.userPassword.get()));
			}
		}
	}

	@ResponseHandler(ChangePasswordResponse.class)
	public void afterChangePassword(ChangePasswordRequest request, ChangePasswordResponse response) {
		// From now on the lock screen takes the new password.
		if (response.getServiceError() == ServiceError.OK) {
			// The hash is built from the request email and new password, the same kind of pairing
			// afterLogin uses with the login user.
			SettingsManager.setPin(this, PasswordUtil.getHashedPassword(request.email.get(), request.newPassword.get()));
		}
	}

	/**
	 * Empty handler; it returns nothing, so the logout request proceeds as if none were mapped.
	 */
	@RequestHandler(RevokeAuthTokenRequest.class)
	public void beforeLogout(RevokeAuthTokenRequest request, RevokeAuthTokenResponse response) {
	}

	/**
	 * Runs even when the server fails to revoke the token, so the local session and temp files are
	 * always cleared after a logout attempt.
	 */
	@ResponseHandler(RevokeAuthTokenResponse.class)
	public void afterLogout(RevokeAuthTokenRequest request, RevokeAuthTokenResponse response) {

		Log.d(LogUtil.getTag(),"In afterLogout");

		FileHelper.clearTempFiles(this);
		UserCredential.clearSession(this);
		ApiHelper.getInstance(this).setSigningOut(false);
	}

	/**
	 * Returning false ends the operation with OK and no server call or after-handler. That happens
	 * only when the update is not forced, and the saved record has the same app version and token,
	 * is not expired and is marked as sent to the server. Otherwise the new token is saved first
	 * and true lets the update proceed. A missing sender ID fails with CLIENT_FCM_CONFIG before
	 * any of this.
	 */
	@RequestHandler(UpdateFcmTokenRequest.class)
	public boolean beforeUpdateFcmToken(UpdateFcmTokenRequest request,
	                                    UpdateFcmTokenResponse response) {

		Boolean force = request.isForced.get() == null ? false : request.isForced.get();

		FcmConfig config = FcmConfig.load(this);

		if (config.senderId.isEmpty()) {
			Log.w(LogUtil.getTag(),"Sender ID has not been configured.");
			throw new ServiceException(LocalError.CLIENT_FCM_CONFIG);
		}

		int version = AppUtil.getVersionCode(this);

		RegTokenInfo info = RegTokenInfo.load(this);

		Log.d(LogUtil.getTag(),"In beforeUpdateFcmToken fcmToken " + request.fcmToken);

		// Skip the server update when the same token was already registered for this app version
		if (!force
		    && info.appVersion.equals(version)
			&& (info.regToken.equals(request.fcmToken) && !info.isExpired())
			&& info.serverUpdated.isTrue()) {
			Log.w(LogUtil.getTag(),"Token already registered recently.");
			response.withServiceError(ServiceError.OK);
			return false;
		}

		// serverUpdated is saved as false before the call, so a failed update is not taken as
		// registered on the next attempt.
		info.appVersion.set(version);
		info.regToken.set(request.fcmToken);

		// Without a configured lifetime, the loaded record keeps whatever expiry it already had.
		if (config.expiresInDays.exists()) {
			info.regTokenExpiresAt.set(DateUtil.daysFromNow(config.expiresInDays.get()));
		}

		info.serverUpdated.set(false);
		info.save(this);

		return true;
	}

	/**
	 * Broadcasts the FCM outcome either way; only a successful update records the token through
	 * FcmUtil.
	 */
	@ResponseHandler(UpdateFcmTokenResponse.class)
	public void afterUpdateFcmToken(UpdateFcmTokenRequest request,
			UpdateFcmTokenResponse response) {

		if (response.isOk()) {
			FcmUtil.setRegTokenInfo(this, request.fcmToken.get());
			FcmUtil.broadcastStatus(this, true);
		} else {
			FcmUtil.broadcastStatus(this, false);
		}

	}

	/**
	 * These certificate, chat and group handlers are empty. They keep the before/after mapping for
	 * their types, and their void return lets processing continue unchanged.
	 */
	@RequestHandler(CSREnrollmentCloakCertRequest.class)
	public void beforeCSREnrollmentCloakCert(CSREnrollmentCloakCertRequest request,
			CSREnrollmentCloakCertResponse response) {
	}

	@ResponseHandler(CSREnrollmentCloakCertResponse.class)
	public void afterCSREnrollmentCloakCert(CSREnrollmentCloakCertRequest request,
			CSREnrollmentCloakCertResponse response) {
	}

	@RequestHandler(RegisterCloakCertRequest.class)
	public void beforeRegisterCloakCert(RegisterCloakCertRequest request,
			RegisterCloakCertResponse response) {
	}

	@ResponseHandler(RegisterCloakCertResponse.class)
	public void afterRegisterCloakCert(RegisterCloakCertRequest request,
			RegisterCloakCertResponse response) {
	}

	@RequestHandler(RevokeCloakCertRequest.class)
	public void beforeRevokeCloakCert(RevokeCloakCertRequest request,
			RevokeCloakCertResponse response) {
	}

	@ResponseHandler(RevokeCloakCertResponse.class)
	public void afterRevokeCloakCert(RevokeCloakCertRequest request,
			RevokeCloakCertResponse response) {
	}

	@RequestHandler(RefreshChatInput.class)
	public void beforeRefreshChat(RefreshChatInput request,
			RefreshChatOutput result) {
	}

	@RequestHandler(QueryGroupsRequest.class)
	public void beforeQueryPersonalGroups(QueryGroupsRequest request,
			QueryGroupsResponse response) {
	}

	@ResponseHandler(QueryGroupsResponse.class)
	public void afterQueryPersonalGroups(QueryGroupsRequest request,
			QueryGroupsResponse response) {
	}

}
