package com.ralvadex.ws.client.model.key;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A resource key as the server sends it in "keys" and "latest_key" (GetResourceKeyResponse and
 * the group, user cloak, clkcert and local storage key responses): key_id, key_type ("aes"), the
 * raw key as Base64 in data, and expires_at. data is text, so this is a plain bean and not a
 * Model, whose getData() returns the field map. Read-only: Jackson fills the fields directly.
 */
public class ResourceKeyInfo {

    @JsonProperty("key_id")
    private String keyId;

    /**
     * A ResourceKeyType value; ResourceKey converts it.
     */
    @JsonProperty("key_type")
    private String keyType;

    @JsonProperty("data")
    private String data;

    @JsonProperty("expires_at")
    private Date expiresAt;

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getData() {
        return data;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }
}
