/*
 * Base for key lookups tied to one resource. Subclasses add their own id fields and map them to a
 * ResourceType and a string resource id, while key_ids is shared.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;

@Authentication(Authentication.Type.SESSION)
public abstract class GetResourceKeyRequest extends Request {

    /**
     * Key id set with no required() or validator attached.
     */
    public final StringSetProperty keyIds = newStringSetProperty("key_ids");

    public GetResourceKeyRequest(Context context) {
        super(context);
    }

    @JsonIgnore
    public abstract ResourceType getResourceType();

    @JsonIgnore
    public abstract String getResourceId();
}
