/*
 * Holds cloak usage for an account as two count/quota pairs, one for users and one for cloaks,
 * plus a flag for whether the user quota is exceeded.
 */
package com.ralvadex.ws.client.model.analytics;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;

public class GetCloakSvcUsageByAccountResponse extends Response {
    public final IntegerProperty userCount = newIntegerProperty("user_count");
    public final IntegerProperty userQuota = newIntegerProperty("user_quota");

    public final IntegerProperty cloakCount = newIntegerProperty("cloak_count");
    public final IntegerProperty cloakQuota = newIntegerProperty("cloak_quota");

    public final BooleanProperty userQuotaExceeded = newBooleanProperty("user_quota_exceeded");
}
