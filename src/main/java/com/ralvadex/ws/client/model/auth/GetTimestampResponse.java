/*
 * Holds the server time returned by /timestamp as a single long property named timestamp.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.LongProperty;

import java.io.Serializable;

public class GetTimestampResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	public final LongProperty timestamp = newLongProperty("timestamp");
}
