/*
 * Holds one requestor's cloak usage as a count, a quota and a flag for whether that quota is
 * exceeded, without the user figures of the by-account reply.
 */
package com.ralvadex.ws.client.model.analytics;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;

public class GetCloakSvcUsageResponse extends Response {
    public final IntegerProperty cloakCount = newIntegerProperty("cloak_count");
    public final IntegerProperty cloakQuota = newIntegerProperty("cloak_quota");
    public final BooleanProperty quotaExceeded = newBooleanProperty("quota_exceeded");
}
