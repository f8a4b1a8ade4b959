/*
 * Plain Jackson-mapped bean for a password policy, each field bound to a snake_case JSON key and
 * serialized in the fixed order regex, max_validity, check_history.
 */
package com.ralvadex.ws.client.model.account.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "regex", "max_validity", "check_history" })
public class PasswordPolicyInfo {
    @JsonProperty("regex")
    private String regex;

    // Boxed, like checkHistory below, so a key missing from the JSON stays null rather than
    // reading as zero.
    @JsonProperty("max_validity")
    private Long maxValidity;

    @JsonProperty("check_history")
    private Integer checkHistory;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public Long getMaxValidity() {
        return maxValidity;
    }

    public void setMaxValidity(Long maxValidity) {
        this.maxValidity = maxValidity;
    }

    public Integer getCheckHistory() {
        return checkHistory;
    }

    public void setCheckHistory(Integer checkHistory) {
        this.checkHistory = checkHistory;
    }
}
