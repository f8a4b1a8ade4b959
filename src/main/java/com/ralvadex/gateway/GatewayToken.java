/*
 * Base model for a gateway token, stored under one-letter keys: version, user ID and a Base64
 * token. The no-argument constructor sets version 1; the copy and byte constructors keep whatever
 * version the source holds.
 */
package com.ralvadex.gateway;

import com.ralvadex.data.JsonBundle;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class GatewayToken extends Model {

    public IntegerProperty version = newIntegerProperty("v");
    // User ID
    public final StringProperty userId = newStringProperty("u");

    // Base64 encoded token
    public final Base64Property token = newBase64Property("t");

    public GatewayToken() {

        version.set(1);
    }

    public GatewayToken(JsonBundle copy) {

        super(copy);
    }

    public GatewayToken(byte[] data) {

        super(data);
    }
}
