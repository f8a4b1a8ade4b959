/*
 * Returns the user's key pair: id, type and expiry, with the public and private keys carried as
 * base64 properties. It is Serializable with a fixed version id.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

import java.io.Serializable;

public class GetUserKeyResponse extends Response implements Serializable {

    private static final long serialVersionUID = 1L;

    public final UuidProperty keyId = newUuidProperty("key_id");
    public final StringProperty keyType = newStringProperty("key_type");
    public final TimestampProperty expiresAt = newTimestampProperty("expires_at");
    public final Base64Property publicKey = newBase64Property("public_key");
    public final Base64Property privateKey = newBase64Property("private_key");
}
