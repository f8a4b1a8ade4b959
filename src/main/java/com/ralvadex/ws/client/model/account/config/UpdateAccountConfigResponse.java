/*
 * Holds the reply to a config update, carrying the resulting entry as an AccountConfigInfo under
 * the JSON key item.
 */
package com.ralvadex.ws.client.model.account.config;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class UpdateAccountConfigResponse extends Response {
    public final Property<AccountConfigInfo> item = newProperty("item", AccountConfigInfo.class);
}
