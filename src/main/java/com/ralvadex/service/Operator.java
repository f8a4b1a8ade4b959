package com.ralvadex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Random;

/**
 * Base class for implementing consistent structure and behaviors required by
 * web-service related intent-service.
 * 
 */
public class Operator<I extends Model, O extends Model> {

	// Defines the variables to be passed
	public static final String EX_CALLER = "_operator_ex_caller";
	public static final String EX_OP = "_operator_ex_op";
	public static final String EX_REQUEST = "_api_operator_ex_request";
	public static final String EX_REQUEST_TYPE = "_api_operator_ex_request_type";
	public static final String EX_RESPONSE = "_api_operator_ex_response";
	public static final String EX_RESPONSE_TYPE = "_api_operator_ex_response_type";
	public static final String EX_NETWORK_REQUIRED = "_operator_ex_network_required";
	public static final String EX_REQUEST_ID = "_operator_ex_request_id";
	public static final String EX_STATUS = "_operator_ex_status";
	public static final String EX_ALLOW_CONCURRENT = "_api_operator_allow_concurrent";

	/**
	 * Shared by all operators. It is used only to assign request IDs lazily in getRequestId().
	 */
	protected static Random random = new Random();

	private WeakReference<Context> context;
	private Bundle extras;
	private Class<? extends Service> serviceType = BaseService.class;
	private boolean networkRequired = true;
	/**
	 * Zero means no ID has been assigned yet. getRequestId() replaces it with a random value on
	 * its first call.
	 */
	private long requestId = 0;
	private boolean allowConcurrent = true;
	private boolean concurrencyErrorIgnored = true;

	private Class<? extends Model> requestType;
	private Class<? extends Model> responseType;

	private Model request;
	private Model response;

	/**
	 * Constructor using the default {@link BaseService} intent-service.
	 * 
	 * @param requestType
	 *            the request data type.
	 * @param responseType
	 *            the response data type.
	 */
	public Operator(Class<? extends Model> requestType, Class<? extends Model> responseType) {
		this.requestType = requestType;
		this.responseType = responseType;
	}

	/**
	 * Constructor
	 * 
	 * @param requestType
	 *            the request data type.
	 * @param responseType
	 *            the response data type.
	 * @param serviceType
	 *            the intent-service's class type. This parameter is used when
	 *            the intent-service does not want to use the default
	 *            {@link BaseService} class.
	 */
	public Operator(Class<? extends Model> requestType, Class<? extends Model> responseType,
			Class<? extends Service> serviceType) {
		this(requestType, responseType);
		withServiceType(serviceType);
	}

	/**
	 * @return a new instance of the type of this {@link Operator}.
	 */
	public Operator newInstance(Context context) {
		Log.d(LogUtil.getTag(), "new Operator Instance, allowConcurrent: " + this.allowConcurrent);
		// Copies the types, service type, concurrency flag and extras. The request, response,
		// request ID, network flag and concurrencyErrorIgnored start at their defaults, so each
		// start() gets a fresh request ID. The extras Bundle is the same object, shared with this
		// template.
		return new Operator(this.requestType, this.responseType, this.serviceType).allowConcurrent(this.allowConcurrent)
				.withContext(context).withExtras(this.extras);
	}

	/**
	 * @param context
	 *            the {@link Context} to be used. Note that {@link Operator} uses
	 *            only weak reference to this context.
	 * @return this {@link Operator} with the specified context.
	 */
	public Operator withContext(Context context) {
		// Held weakly so a pending operator does not keep an Activity alive. Once the context is
		// collected, getContext() returns null and startService() throws.
		this.context = new WeakReference<Context>(context);
		return this;
	}

	/**
	 * @return the {@link Context} associated with this {@link Operator}.
	 */
	public Context getContext() {
		return context == null ? null : context.get();
	}

	/**
	 * @param serviceType
	 *            the intent-service type; {@link BaseService} is used if
	 *            <code>null</code>.
	 * @return this {@link Operator} with the specified {@link Service} type.
	 */
	public Operator withServiceType(Class<? extends Service> serviceType) {
		// Null restores the BaseService default rather than leaving a null that startService()
		// would reject.
		if (null != serviceType)
			this.serviceType = serviceType;
		else
			this.serviceType = BaseService.class;
		return this;
	}

	/**
	 * @return the specified intent-service type.
	 */
	public Class<? extends Service> getServiceType() {
		return this.serviceType;
	}

	/**
	 * @param extras
	 *            the extra data to be attached to the operator-intent.
	 * @return this {@link Operator} with the specified extra data.
	 */
	public Operator withExtras(Bundle extras) {
		// A null Bundle is ignored, and any extras set earlier are kept.
		if (null != extras)
			this.extras = extras;
		return this;
	}

	/**
	 * @param required
	 *            whether this service requires network during the execution.
	 * @return this {@link Operator} with the specified value.
	 */
	public Operator requireNetwork(boolean required) {
		this.networkRequired = required;
		return this;
	}

	/**
	 * @return whether this service requires network.
	 */
	public boolean isNetworkRequired() {
		return this.networkRequired;
	}

	/**
	 * @param allowed
	 *            whether this service allows concurrent processing type.
	 * @return this {@link Operator} with the specified value.
	 */
	public Operator allowConcurrent(boolean allowed) {

		this.allowConcurrent = allowed;
		return this;
	}

	/**
	 * @return whether this service allows concurrent processing type.
	 */
	public boolean isConcurrentAllowed() {
		return this.allowConcurrent;
	}

	/**
	 * @param ignore
	 *            whether this service should ignore the concurrent operation
	 *            error during the execution.
	 * @return this {@link Operator} with the specified value.
	 */
	public Operator concurrencyErrorIgnored(boolean ignore) {
		this.concurrencyErrorIgnored = ignore;
		return this;
	}

	/**
	 * @return whether this service should ignore the concurrent operation error
	 *         during the execution.
	 */
	public boolean isConcurrencyErrorIgnored() {
		return this.concurrencyErrorIgnored;
	}

	/**
	 * @param requestId
	 *            the value to be assigned to request ID. Useful when the client
	 *            needs a custom value from <i>outside</i> the operation to
	 *            identify the operation.
	 * @return this {@link Operator} with the specified value.
	 */
	public Operator withRequestId(long requestId) {
		this.requestId = requestId;
		return this;
	}

	/**
	 * @return the request ID value. If the ID has not been initialized, a
	 *         random value will be assigned.
	 */
	public long getRequestId() {
		// The random ID may be negative. If nextLong() returns 0, the ID stays unassigned and
		// startService() returns 0 as though nothing was issued.
		if (this.requestId == 0)
			this.requestId = random.nextLong();
		return this.requestId;
	}

	/**
	 * @param request
	 *            the {@link Model} to be carried with the operator intent.
	 * @return this {@link Operator} with the specified request.
	 */
	public Operator withRequest(Model request) {
		// Null is ignored, so a request cannot be cleared once it is set.
		if (request != null)
			this.request = request;
		return this;
	}

	/**
	 * @return the {@link Model} to be carried with the operator intent.
	 */
	public Model getRequest() {
		return request;
	}

	/**
	 * @param response
	 *            the {@link Model} to be carried with the operator intent.
	 * @return this {@link Operator} with the specified response.
	 */
	public Operator withResponse(Model response) {
		if (response != null)
			this.response = response;
		return this;
	}

	/**
	 * @return the {@link Model} to be carried with the operator intent.
	 */
	public Model getResponse() {
		return response;
	}

	public Class<? extends Model> getRequestType() {
		return requestType;
	}

	public Class<? extends Model> getResponseType() {
		return responseType;
	}

	/**
	 * @param i
	 *            the {@link Intent} carrying the request type name.
	 * @return the request {@link Model} type, or <code>null</code> if it cannot
	 *         be resolved.
	 */
	public static Class<? extends Model> getRequestType(Intent i) {
		String typeName = i.getStringExtra(EX_REQUEST_TYPE);
		try {
			// A missing extra gives a null name, and Class.forName(null) throws, so that case is
			// logged and returns null like an unknown class. A class that exists but is not a
			// Model returns null without logging.
			Class<?> c = Class.forName(typeName);
			if (Model.class.isAssignableFrom(c))
				return c.asSubclass(Model.class);
		} catch (Exception e) {
			Log.e(LogUtil.getTag(), "Request type not found: " + typeName);
		}
		return null;
	}

	/**
	 * @param i
	 *            the {@link Intent} carrying the response type name.
	 * @return the response {@link Model} type, or <code>null</code> if it
	 *         cannot be resolved.
	 */
	public static Class<? extends Model> getResponseType(Intent i) {
		String typeName = i.getStringExtra(EX_RESPONSE_TYPE);
		try {
			Class<?> c = Class.forName(typeName);
			if (Model.class.isAssignableFrom(c))
				return c.asSubclass(Model.class);
		} catch (Exception e) {
			Log.e(LogUtil.getTag(), "Response type not found: " + typeName);
		}
		return null;
	}

	/**
	 * @param i
	 *            the {@link Intent} from which the {@link Operator} was
	 *            instantiated.
	 * @param context
	 *            the {@link Context} associated with the nascent
	 *            {@link Operator}.
	 * @return the {@link Operator} built from the data carried by the
	 *         specified {@link Intent}.
	 */
	public static Operator fromIntent(Context context, Intent i) {
		Class<? extends Model> requestType = getRequestType(i);
		Class<? extends Model> responseType = getResponseType(i);

		// prepareIntent() writes only the request bytes. When EX_RESPONSE is absent, getModel()
		// still returns an empty instance of the response type.
		byte[] requestJson = i.getByteArrayExtra(EX_REQUEST);
		byte[] responseJson = i.getByteArrayExtra(EX_RESPONSE);
		Model request = getModel(context, requestType, requestJson);
		Model response = getModel(context, responseType, responseJson);

		// The service type and concurrencyErrorIgnored are not carried in the intent, so they take
		// their defaults. All extras, including the internal keys above, become the new operator's
		// extras. A missing ID stays 0 and is randomised on first use.
		return new Operator(requestType, responseType).withRequestId(i.getLongExtra(EX_REQUEST_ID, 0))
				.requireNetwork(i.getBooleanExtra(EX_NETWORK_REQUIRED, true))
				.allowConcurrent(i.getBooleanExtra(EX_ALLOW_CONCURRENT, true)).withRequest(request).withResponse(response)
				.withExtras(i.getExtras());

	}

	/**
	 * @param appContext
	 *            the {@link Context} to be used. If the data type has a
	 *            corresponding constructor that takes in a {@link Context},
	 *            this context will be used.
	 * @param type
	 *            the data type.
	 * @param data
	 *            the byte array carrying data to be used to inflate the result
	 *            object
	 * @return an instance of the specified data type with the data encoded in
	 *         the specified JSON object.
	 */
	public static <T extends Model> T getModel(Context appContext, Class<T> type, byte[] data) {
		T m = null;
		if (null == type) {
			Log.d(LogUtil.getTag(), "Request type cannot be empty.");
			return m;
		}
		Log.d(LogUtil.getTag(), "Creating request object for type: " + type);
		// Guards against callers that reach here through unchecked casts, where the generic bound
		// is not enforced.
		if (!Model.class.isAssignableFrom(type)) {
			Log.e(LogUtil.getTag(), "Type is not a sub class of Request: " + type);
			return m;
		}

		try {
			// getConstructors() returns only public constructors, in no guaranteed order. The
			// first one that is no-arg or takes a single Context wins. With a null appContext only
			// a no-arg constructor qualifies, and if none matches the result is null.
			for (Constructor<?> c : type.getConstructors()) {

				// Use default constructor if there is one.
				if (TextUtil.isEmpty(c.getParameterTypes())) {
					m = type.cast(c.newInstance());
					break;
				}

				// Use constructor with android Context if exists.
				if (appContext != null && c.getParameterTypes().length == 1
						&& Context.class.isAssignableFrom(c.getParameterTypes()[0])) {
					m = type.cast(c.newInstance(appContext));
					break;
				}
			}

			// With null data, the newly constructed instance is returned unfilled.
			if (m != null && data != null)
				m.fromJson(data);
		} catch (Throwable t) {
			// Any failure, including one thrown by the constructor or by fromJson(), yields null
			// rather than a partly filled model.
			Log.e(LogUtil.getTag(), "Unable to instantiate request of type: " + type);
			m = null;
		}
		return m;
	}

	public long start(Context context, Model request) {
		return start(context, request, null);
	}

	/**
	 * @param request
	 *            the {@link Model} request to be carried with the operation.
	 * @param partialInfo
	 *            the {@link Uri} information regarding the <i>partial</i> data
	 *            that is sufficient for a proper operation.
	 * @return the non-<code>zero</code> request ID if the operation is issued;
	 *         <code>zero</code> otherwise.
	 */
	public long start(Context context, Model request, Uri partialInfo) {
		return newInstance(context).withRequest(request).startService(partialInfo);
	}

	/**
	 * Mainly for <i>overriding</i> purpose.
	 * 
	 * Start the service for this operation.
	 * 
	 * @param partialInfo
	 *            the {@link Uri} information regarding the <i>partial</i> data
	 *            that is sufficient for a proper operation.
	 * @return the non-<code>zero</code> request ID if the intent is issued;
	 *         <code>zero</code> otherwise.
	 */
	protected long startService(Uri partialInfo) {
		Context context = getContext();
		// Missing arguments or context throw. The only case that returns 0 is a refused
		// non-concurrent start.
		if (null == context || null == this.serviceType || null == this.requestType || null == this.responseType
				|| null == this.request)
			throw new RuntimeException("Service operation missing arguments/context.");

		long requestId = getRequestId();
		// Checked only when concurrency is disabled. If ApiHelper reports this request type as
		// ongoing, nothing starts and 0 is returned, though an ID was already assigned above.
		if (!isConcurrentAllowed() && ApiHelper.getInstance(context).isOngoing(this.requestType)) {
			Log.w(LogUtil.getTag(), "Non-concurrent request is in progress: " + this.requestType);
			return 0;
		}
		Intent intent = prepareIntent(requestId);
		// The partial-data Uri travels as the intent's data, not as an extra.
		if (null != partialInfo)
			intent.setData(partialInfo);

		context.startService(intent);

		return requestId;
	}

	/**
	 * @return the operator's action.
	 */
	public String getAction() {
		// The request type's class name doubles as the action sent under EX_OP.
		return null == requestType ? null : requestType.getName();
	}

	/**
	 * Mainly for <i>overriding</i> purpose.
	 * 
	 * @param requestId
	 *            the request ID of this operation.
	 * @return an instance of {@link Intent} that should be started from.
	 */
	protected Intent prepareIntent(long requestId) {
		Context context = getContext();
		if (null == context)
			throw new RuntimeException("No context while preparing for intent.");

		Intent intent = new Intent(context, this.serviceType);
		// Extras are added first so the operator's own keys below overwrite any same-named
		// entries. EX_RESPONSE is never written, so fromIntent() builds an empty response from
		// EX_RESPONSE_TYPE alone.
		Bundle bundle = null == extras ? new Bundle() : extras;

		return intent.putExtras(bundle).putExtra(EX_CALLER, context.getClass().getName())
				.putExtra(EX_OP, getAction()).putExtra(EX_NETWORK_REQUIRED, this.networkRequired)
				.putExtra(EX_REQUEST_TYPE, this.requestType.getName()).putExtra(EX_REQUEST, this.request.toJson())
				.putExtra(EX_RESPONSE_TYPE, this.responseType.getName()).putExtra(EX_REQUEST_ID, requestId)
				.putExtra(EX_ALLOW_CONCURRENT, this.allowConcurrent);
	}
}
