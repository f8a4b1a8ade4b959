/*
 * Runs one API call: it checks the request, stamps secure requests with a server-aligned timestamp
 * and a random nonce, signs and validates the request, sends it over HTTP and fills the caller's
 * Response from the JSON reply. Failures do not escape getResponse; they become a ServiceError
 * that is set both on the response and on the client's status field. The ApiManager supplies the
 * credential, the timestamp and the service endpoint, and hands out one shared client instance.
 */
package com.ralvadex.ws.client.api;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.HttpUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.HttpInfo;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.security.SecureRandom;

public class ApiClient {
	private static final String TAG = LogUtil.getTag(ApiClient.class);

	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	
	protected ApiManager manager;

	/**
	 * Last error recorded by setError, shared by every call through this client; a later
	 * successful call does not reset it.
	 */
	protected ServiceError status;

	protected Context context;

	public ApiClient(ApiManager manager) {
		this.manager = manager;
		this.context = manager.getContext();
	}

	/**
	 * Returns the manager's shared client, creating the manager on first use.
	 */
	public static ApiClient instance(Context context) {
		return ApiManager.getInstance(context).getClient();
	}

	/**
	 * Gets context
	 * 
	 * @return context
	 */
	public Context getContext() {
		return this.context;
	}

	protected UserCredential getCredential() {
		return this.manager.getCredential();
	}

	private void setError(Response r, ServiceError error) {
		this.status = error;
		r.withServiceError(error);
	}

	public ServiceError getStatus() {
		return this.status;
	}
	
	public void setStatus(ServiceError status) {
		this.status = status;
	}
	
	/**
	 * Gets response
	 * @throws ServiceException 
	 */
	public void getResponseOrThrow(Request request, Response response) {
		// getResponse turns every failure into an error on the response, so this throw depends
		// only on response.isOk().
		getResponse(request, response);
		if (!response.isOk())
			throw new ServiceException(response.getServiceError());
	}
	
	/**
	 * Gets response
	 */
	public void getResponse(Request request, Response response) {
		// Any exception, including runtime ones from signing or validation, is caught here, so
		// callers only need to inspect the response.
		try {
			process(request, response);
		}
		catch (ServiceException ex) {
			Log.w(TAG, "API call failed with service exception.", ex);
			setError(response, ex.getServiceError());
		}
		catch (Exception ex) {
			Log.w(TAG, "API call failed with exception.", ex);
			setError(response, LocalError.CLIENT_EXCEPTION);
		}
	}

	private void process(Request request, Response response) throws ServiceException {
		Log.d(TAG, "Processing request: " + request.getClass().getSimpleName());
		
		// check request	
		if (TextUtil.isEmpty(request.getApiPath())) {
			Log.e(TAG, "URI not defined for request type: " + request.getClass());
			throw new ServiceException(LocalError.CLIENT_NO_URI);
		}
		
		// A missing session is set on the response and returns early instead of throwing, and
		// getResponseOrThrow still sees it through isOk.
		if (request.sessionRequired()) {
			if ((getCredential() == null) || (!getCredential().hasSession())) {
				Log.w(TAG, "Session required but not in credential: " + request.getClass());
				setError(response, LocalError.CLIENT_NO_SESSION);
				return;
			}
		}
		
		// compute signature
		if (request.isSecure()) {
			Log.d(TAG, "Getting timestamp for request: " + request.getClass());
			// setIfAbsent keeps a timestamp or nonce the caller already set; the nonce is a random
			// 64-bit value written in hex, at most 16 digits.
			request.timestamp.setIfAbsent(this.manager.getTimestamp());
			request.nonce.setIfAbsent(Long.toHexString(NONCE_RANDOM.nextLong()));
		}
		else
			Log.d(TAG, "Timestamp not required for request: " + request.getClass());
		// Signing runs for every request, secure or not, after any timestamp and nonce have been
		// set.
		request.computeSignature(getCredential());
		Log.d(TAG, "Signature computed for request: " + request.getClass());
		
		request.validate();
		Log.d(TAG, "Request validated: " + request.getClass());		
		
		String method = request.getHttpMethod();
		
		// The catch order below matters: ConnectException is a subclass of IOException, so it must
		// be caught first to be reported as a connect failure rather than an I/O error.
		try {
			HttpInfo httpInfo = new HttpInfo()
					.withRequest(request)
					.withServiceApi(manager.getServiceApi());
			
			URL url = httpInfo.getUrl();
			Log.d(TAG, "url=" + url + ", method=" + method);			
			Log.d(TAG, "Sending http request.");
			
			byte[] responseBody = HttpUtil.execute(getContext(), httpInfo);
			
			logResponse(url.toString(), responseBody);
			
			// A null body from HttpUtil is treated as a connect failure.
			if (responseBody == null) {
				Log.w(TAG, "Unable to get response.");
				setError(response, LocalError.CLIENT_CONNECT_FAILED);
				return;
			}

			// Parse failures are swallowed and leave data null; a body that is not a JSON object
			// decodes to an empty bundle, which counts as no JSON too.
			Response data = null;
			try {
				data = JsonUtil.fromJson(Response.class, responseBody);
			} catch(Exception ex) {
			}
			if (data != null && data.getFieldNames().isEmpty())
				data = null;
			
			if (data != null) {
				// A parsed reply is copied into the caller's own response object, which is what
				// the caller reads afterwards.
				data.copyTo(response);
			} else {
				Log.w(TAG, "Response is not a valid JSON object.");

				// A non-JSON body with status 500 maps to ERROR, and 501 to 599 map to a connect
				// failure. With status 200 it is the content itself (a file stream), kept in the
				// response's "stream" field. Any other status leaves the response without an error set.
				if (httpInfo.getStatus()!=null) {
					if (httpInfo.getStatus().intValue()==500 /* Internal server error */) {
						Log.w(TAG, "Oops, server 500 error.");
						setError(response, ServiceError.ERROR);
					} else if (httpInfo.getStatus().intValue()> 500 && httpInfo.getStatus().intValue()<600) {
						Log.w(TAG, "Network/proxy error occurred: " + httpInfo.getStatus());
						setError(response, LocalError.CLIENT_CONNECT_FAILED);
					} else if (httpInfo.getStatus().intValue()==200) {
						response.setFieldValue("stream", responseBody);
						response.withServiceError(ServiceError.OK);
					}
				}
			}
		} catch(ConnectException ex) {
			Log.e(TAG, "Connection failed.", ex);
			setError(response, LocalError.CLIENT_CONNECT_FAILED);
		} catch (IOException e) {
			Log.e(TAG, "Unable to get response.", e);
			setError(response, LocalError.CLIENT_IO_EXCEPTION);
		} catch (Exception e) {
			Log.e(TAG, "Unable to get response due to exception.", e);
			setError(response, LocalError.CLIENT_EXCEPTION);
		}
	}

	private void logResponse(String url, byte[] responseBody) {
		if ((responseBody!=null) && (responseBody.length>0)) {
			try {
				Log.d(TAG, "Response to " + url);
				// Logs at most the first 512 characters of the decoded body, so a 600-byte body is
				// cut to 512; decoding errors are ignored so logging never fails the call.
				if (responseBody.length<512) {
					Log.d(TAG, "Got response: " + new String(responseBody, "utf8"));
				} else {
					Log.d(TAG, "Got response: " + new String(responseBody, "utf8").substring(0,512));
				}
			} catch(Exception ex) {
				// ignore it
			}
		}
	}

}
