/*
 * Version 1 gateway token that adds a code and a system ID. The no-argument constructor sets
 * version 1 again, while the copying constructor keeps the source token's fields.
 */
package com.ralvadex.gateway;

import com.ralvadex.ws.client.model.property.StringProperty;

public class GatewayTokenV1 extends GatewayToken {

    // Mobile token code
    public final StringProperty gatewayCode = newStringProperty("c");

    // System ID
    public final StringProperty systemId = newStringProperty("s");

    public GatewayTokenV1() {

        super();
        version.set(1);
    }

    public GatewayTokenV1(GatewayToken t) {

        super(t);
    }
}
