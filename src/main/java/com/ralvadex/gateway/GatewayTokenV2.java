/*
 * Version 2 gateway token that adds an account name, email, token ID and expiry time;
 * startGatewayLogin copies these into the credential and the login request. The no-argument
 * constructor replaces the base's version 1 with 2, while the JsonBundle copy keeps the source's
 * version.
 */
package com.ralvadex.gateway;

import com.ralvadex.data.JsonBundle;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class GatewayTokenV2 extends GatewayToken {

    // Mobile token account name
    public final StringProperty account = newStringProperty("a");

    // User's email address
    public final StringProperty email = newStringProperty("e");

    // Token ID
    public final StringProperty tokenId = newStringProperty("i");

    // Expiry time for the token
    public final TimestampProperty expiresAt = newTimestampProperty("x");

    public GatewayTokenV2() {

        super();
        version.set(2);
    }

    public GatewayTokenV2(JsonBundle copy) {

        super(copy);
    }
}
