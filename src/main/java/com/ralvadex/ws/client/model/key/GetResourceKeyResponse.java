/*
 * Shared reply shape for resource key lookups: a list of key records, the latest key singled out,
 * and a res_str string.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class GetResourceKeyResponse extends Response {

    /**
     * The anonymous TypeReference keeps the List's element type, so entries decode as
     * ResourceKeyInfo rather than raw maps.
     */
    public final Property<List<ResourceKeyInfo>> keys =
            newProperty("keys", new TypeReference<List<ResourceKeyInfo>>() {});

    public final Property<ResourceKeyInfo> latestKey = newProperty("latest_key", ResourceKeyInfo.class);

    public final StringProperty resStr = newStringProperty("res_str");
}
