/*
 * Request model for uploading file content, which can be given as text, a uri or base64 data,
 * together with a resource key, an optional name and an optional resume_file_id.
 */
package com.ralvadex.service.model;

import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

public class UploadFileInput extends CompositeInput {

    public final StringProperty name = (StringProperty) newStringProperty("name").optional();
    public final Property<ResourceKey> key = newProperty("key", ResourceKey.class);
    /**
     * Content type is the one required field here and must pass the object check, failing with
     * CLIENT_INVALID_INPUT; data must pass the base64 check.
     */
    public final Property<ContentType> contentType = newProperty("content_type", ContentType.class).required().with(Validators.object(ContentType.class, LocalError.CLIENT_INVALID_INPUT));
    public final StringProperty text = newStringProperty("text");
    public final StringProperty uri = newStringProperty("uri");
    public final Base64Property data = (Base64Property) newBase64Property("data").optional().with(Validators.base64(LocalError.CLIENT_INVALID_INPUT));
    public final StringProperty resumeFileId = (StringProperty) newStringProperty("resume_file_id").optional();
}
