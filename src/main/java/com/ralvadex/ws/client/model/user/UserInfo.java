package com.ralvadex.ws.client.model.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A user as listed by QueryUsersResponse and returned under "profile" by GetUserInfoResponse,
 * with the snake_case keys of UserProfileInfo. Unlike UserProfileInfo it is a plain bean with only
 * the fields the company user table keeps. Read-only: Jackson fills the fields directly.
 */
public class UserInfo {

    @JsonProperty("email")
    private String email;

    @JsonProperty("name")
    private String name;

    @JsonProperty("account")
    private String account;

    @JsonProperty("account_role")
    private String accountRole;

    @JsonProperty("user_status")
    private String userStatus;

    @JsonProperty("avatar")
    private String avatar;

    @JsonProperty("password_expires_at")
    private Date passwordExpiresAt;

    @JsonProperty("last_modified_at")
    private Date lastModifiedAt;

    @JsonProperty("last_modified_by")
    private String lastModifiedBy;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountRole() {
        return accountRole;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public String getAvatar() {
        return avatar;
    }

    public Date getPasswordExpiresAt() {
        return passwordExpiresAt;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }
}
