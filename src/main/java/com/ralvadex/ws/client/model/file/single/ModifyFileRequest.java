/*
 * Describes a session-authenticated PUT that changes the fields of one file. Every property is
 * optional, so a request may carry any subset of them. Unlike the other requests in these files,
 * no property here has a validator.
 */
package com.ralvadex.ws.client.model.file.single;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "PUT", path = "/files/{file_id}")
public class ModifyFileRequest extends SingleFileRequestBase {

    /**
     * Only surrounding whitespace is removed; the case of the name is kept.
     */
    public final StringProperty fileName = newStringProperty("file_name")
            .trim()
            .<StringProperty>optional();

    public final BooleanProperty commit = newBooleanProperty("commit")
            .<BooleanProperty>optional();

    /**
     * The value is trimmed and upper-cased, so a digest type entered in lower case is sent in
     * upper case.
     */
    public final StringProperty originalDigestType = newStringProperty("original_digest_type")
            .trim().upper()
            .<StringProperty>optional();

    /**
     * The value is trimmed but, unlike its type, keeps its case.
     */
    public final StringProperty originalDigest = newStringProperty("original_digest")
            .trim()
            .<StringProperty>optional();

    public ModifyFileRequest(Context context) {
        super(context);
    }

}
