package com.ralvadex.ws.client.model.common;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * General {@code Response} for platform service. It contains the following
 * fields:
 * <ul>
 * <li>{@code status} status report for whether the request is successfully
 * processed.</li>
 * <li>{@code error_code} error code of the request processor.</li>
 * <li>{@code error_msg} a brief description of the error code.</li>
 * </ul>
 */
public class Response extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	public final IntegerProperty status = (IntegerProperty) newIntegerProperty("status").required();
	public final LongProperty errorCode = (LongProperty) newLongProperty("error_code").required();
	public final StringProperty errorMessage = (StringProperty) newStringProperty("error_msg").optional();

	/**
	 * A null error leaves all three fields unchanged. Returns this for chaining.
	 */
	public Response withServiceError(ServiceError error) {
		if (error != null) {
			this.status.set(Integer.valueOf(error.getStatus()));
			this.errorCode.set(Long.valueOf(error.getCode()));
			this.errorMessage.set(error.getMessage());
		}
		return this;
	}

	@JsonIgnore
	public ServiceError getServiceError() {
		// Rebuilds the error from status, code and message together.
		return ServiceError.fromCode(status.get(), errorCode.get(), errorMessage.get());
	}

	public boolean isOk() {
		// Success depends only on errorCode matching OK's code; status is not consulted.
		return (errorCode.equals(Long.valueOf(ServiceError.OK.getCode())));
	}
}
