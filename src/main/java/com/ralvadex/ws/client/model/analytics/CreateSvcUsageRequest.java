/*
 * Describes a session-authenticated POST that records one service usage event. Only the type is
 * required; ip, country, resource id, name and size, platform, device type and comments are
 * optional strings, and most are trimmed.
 */
package com.ralvadex.ws.client.model.analytics;

import android.content.Context;

import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/analytics/svcusages")
public class CreateSvcUsageRequest extends Request {
    /**
     * The type must map to a SvcUsageType; a value failing Validators.object is reported as
     * ServiceError.INVALID_SVC_USAGE_TYPE.
     */
    public final Property<SvcUsageType> type = newProperty("type", SvcUsageType.class).required()
            .with(Validators.object(SvcUsageType.class, ServiceError.INVALID_SVC_USAGE_TYPE));

    /**
     * The optional fields from ip through platform are trimmed; resourceSize stays a string rather
     * than a number.
     */
    public final StringProperty ip = (StringProperty) newStringProperty("ip").trim().optional();
    public final StringProperty country = (StringProperty) newStringProperty("country").trim().optional();
    public final StringProperty resourceId = (StringProperty) newStringProperty("resource_id").trim().optional();
    public final StringProperty resourceName = (StringProperty) newStringProperty("resource_name").trim().optional();
    public final StringProperty resourceSize = (StringProperty) newStringProperty("resource_size").trim().optional();
    public final StringProperty platform = (StringProperty) newStringProperty("platform").trim().optional();
    /**
     * deviceType and comments skip trim, so any leading or trailing whitespace is sent as given.
     */
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").optional();
    public final StringProperty comments = (StringProperty) newStringProperty("comments").optional();

    public CreateSvcUsageRequest(Context context) {
        super(context);
    }
}
