/*
 * Holds the reply to a single config lookup, exposing the returned entry as an AccountConfigInfo
 * under the JSON key item.
 */
package com.ralvadex.ws.client.model.account.config;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class GetAccountConfigResponse extends Response {
    public final Property<AccountConfigInfo> item = newProperty("item", AccountConfigInfo.class);
}
