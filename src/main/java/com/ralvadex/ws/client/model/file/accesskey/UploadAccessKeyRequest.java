/*
 * Describes a session-authenticated POST that stores a new access key for one file. Each property
 * is built with the same chain: its JSON name, required or optional, then a validator that reports
 * its own ServiceError. The path has no {key_id} placeholder, so the key id travels as an ordinary
 * property beside the key data, resource fields and expiry. The class extends
 * SingleFileRequestBase rather than SingleAccessKeyRequestBase, so it declares its own key id.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/files/{file_id}/access_keys")
public class UploadAccessKeyRequest extends SingleFileRequestBase {

    public final UuidProperty keyId = newUuidProperty("key_id")
            .<UuidProperty>required()
            .with(Validators.timeuuid(ServiceError.INVALID_KEY_ID));

    /**
     * The key bytes, held in a Base64Property and checked by Validators.base64, which reports
     * INVALID_KEY_DATA.
     */
    public final Base64Property data = newBase64Property("data")
            .<Base64Property>required()
            .with(Validators.base64(ServiceError.INVALID_KEY_DATA));

    /**
     * Validators.string checks this required value and reports INVALID_RESOURCE_TYPE.
     */
    public final StringProperty resourceType = newStringProperty("resource_type")
            .<StringProperty>required()
            .with(Validators.string(ServiceError.INVALID_RESOURCE_TYPE));

    /**
     * Checked the same way as the resource type, but a failure reports INVALID_RESOURCE_ID.
     */
    public final StringProperty resourceId = newStringProperty("resource_id")
            .<StringProperty>required()
            .with(Validators.string(ServiceError.INVALID_RESOURCE_ID));

    /**
     * The only optional property in this request. Validators.timestamp checks it and reports
     * INVALID_EXPIRY_DATE.
     */
    public final TimestampProperty expiresAt = newTimestampProperty("expires_at")
            .<TimestampProperty>optional()
            .with(Validators.timestamp(ServiceError.INVALID_EXPIRY_DATE));

    public UploadAccessKeyRequest(Context context) {
        super(context);
    }

}
