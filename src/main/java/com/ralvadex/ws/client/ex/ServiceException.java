/*
 * Wraps a ServiceError in an unchecked exception, so callers are not forced to declare it. A null
 * or absent error is replaced by LocalError.CLIENT_EXCEPTION. As a result, both the message and
 * getServiceError always have a value.
 */
package com.ralvadex.ws.client.ex;

public class ServiceException extends RuntimeException {

	private ServiceError serviceError;

	public ServiceException() {
		this(LocalError.CLIENT_EXCEPTION);
	}
	
	public ServiceException(final ServiceError serviceError) {
		// The message is fixed at construction. A later call to setServiceError does not change
		// what getMessage returns.
		super(serviceError == null ? LocalError.CLIENT_EXCEPTION.getMessage() : serviceError.getMessage());
		this.serviceError = (serviceError == null) ? LocalError.CLIENT_EXCEPTION : serviceError;
	}
	
	public ServiceException(final Throwable error) {
		this(LocalError.CLIENT_EXCEPTION, error);
	}

	public ServiceException(final ServiceError serviceError, final Throwable error) {
		super(serviceError == null ? LocalError.CLIENT_EXCEPTION.getMessage() : serviceError.getMessage(), error);
		this.serviceError = (serviceError == null) ? LocalError.CLIENT_EXCEPTION : serviceError;
	}

	public ServiceError getServiceError() {
		// The getter repeats the null check because setServiceError accepts null.
		return (serviceError == null) ? LocalError.CLIENT_EXCEPTION : serviceError;
	}

	/**
	 * The stored error is replaced, but the exception message still reflects the error given at
	 * construction.
	 */
	public void setServiceError(final ServiceError serviceError) {
		this.serviceError = serviceError;
	}
}
