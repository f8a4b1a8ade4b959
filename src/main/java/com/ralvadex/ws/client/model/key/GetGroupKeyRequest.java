/*
 * Asks GET /keys/group for a group's keys through the GetResourceKeyRequest contract. The resource
 * type is always GROUP, and the resource id is the group id itself with nothing added.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.annotation.JsonIgnore;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/keys/group")
public class GetGroupKeyRequest extends GetResourceKeyRequest {

    /**
     * group_id is required and is validated as a time-based UUID, reporting INVALID_GROUP_ID on
     * failure.
     */
    public final UuidProperty groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));
    
    public GetGroupKeyRequest(Context context) {
        super(context);
    }
    
    @JsonIgnore
    @Override
    public ResourceType getResourceType() {
        return ResourceType.GROUP;
    }
    
    @Override
    @JsonIgnore
    public String getResourceId() {
        return groupId.get();
    }
}
