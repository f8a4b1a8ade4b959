/*
 * Requests USER_CLOAK keys from GET /keys/user/cloak for a user, recipient and clk file triple.
 * The instance getResourceId joins the three ids with ':' into one string. The static helpers
 * build that same string from separate ids, or split it back and pick out one part, returning null
 * when the string does not split into exactly three parts.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.annotation.JsonIgnore;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/keys/user/cloak")
public class GetUserCloakKeyRequest extends GetResourceKeyRequest {

    public final StringProperty userId = (StringProperty) newStringProperty("user_id").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    public final UuidProperty recipientId =
            (UuidProperty) newUuidProperty("recipient_id").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    /**
     * clk_file_id uses the plain UUID validator rather than the time-based one.
     */
    public final UuidProperty clkFileId = (UuidProperty) newUuidProperty("clk_file_id").required().with(Validators.uuid(ServiceError.INVALID_FILE_ID));

    public GetUserCloakKeyRequest(Context context) {
        super(context);
    }

    @JsonIgnore
    @Override
    public ResourceType getResourceType() {
        return ResourceType.USER_CLOAK;
    }

    @Override
    @JsonIgnore
    public String getResourceId() {
        return userId.get() + ":" + recipientId.get() + ":" + clkFileId.get();
    }

    public static String getUserId(String resourceId) {

        String[] idParts = resourceId.split(":");

        if (idParts.length != 3) {
            return null;
        }

        return idParts[0];
    }

    public static String getRecipientId(String resourceId) {

        String[] idParts = resourceId.split(":");

        if (idParts.length != 3) {
            return null;
        }

        return idParts[1];
    }

    public static String getClkFileId(String resourceId) {

        String[] idParts = resourceId.split(":");

        if (idParts.length != 3) {
            return null;
        }

        return idParts[2];
    }

    /**
     * Builds the same format as the instance getResourceId, so the three static parsers take it
     * apart again.
     */
    public static String getResourceId(String userId,
                                       String recipientId,
                                       String clkFileId) {

        return userId + ":" + recipientId + ":" + clkFileId;
    }
}
