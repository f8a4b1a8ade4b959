package com.ralvadex.ws.client.model.account.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One account setting, {"name": ..., "value": ...}, as listed by QueryAccountConfigsForCloak and
 * returned under "item". The value is read as text whatever its JSON type, so a number such as
 * the cloak_cert_expiry months arrives as "12".
 */
public class AccountConfigInfo {

    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
