/*
 * Empty reply to a usage record, adding nothing to Response.
 */
package com.ralvadex.ws.client.model.analytics;

import com.ralvadex.ws.client.model.common.Response;

public class CreateSvcUsageResponse extends Response {}
