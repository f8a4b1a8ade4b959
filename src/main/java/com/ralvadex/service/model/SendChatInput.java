/*
 * Request model for sending a chat message to a group. Each property's chained calls set whether
 * it is required and which validator checks it. Group type and group id are required. The group id
 * must pass the time-UUID check, and the enum fields must pass the object check, each failing with
 * CLIENT_INVALID_INPUT.
 */
package com.ralvadex.service.model;

import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

public class SendChatInput extends CompositeInput {
    public final Property<GroupType> groupType = newProperty("group_type", GroupType.class).required().with(Validators.object(GroupType.class, LocalError.CLIENT_INVALID_INPUT));
    public final UuidProperty groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(LocalError.CLIENT_INVALID_INPUT));
    public final StringProperty resendMessageId = (StringProperty) newStringProperty("resend_msg_id").optional();
    public final Property<ContentType> contentType = newProperty("content_type", ContentType.class).optional().with(Validators.object(ContentType.class, LocalError.CLIENT_INVALID_INPUT));
    /**
     * Text and uri get no required, optional or validator call, so they keep whatever defaults the
     * property factory gives.
     */
    public final StringProperty text = newStringProperty("text");
    public final StringProperty uri = newStringProperty("uri");
    public final Base64Property data = (Base64Property) newBase64Property("data").optional().with(Validators.base64(LocalError.CLIENT_INVALID_INPUT));
}
