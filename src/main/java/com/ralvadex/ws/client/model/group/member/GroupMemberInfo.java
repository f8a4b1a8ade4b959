package com.ralvadex.ws.client.model.group.member;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

/**
 * One member of a group as listed by QueryGroupMembersResponse, with snake_case keys. Read-only:
 * Jackson fills the fields directly.
 */
public class GroupMemberInfo {

	@JsonProperty("group_id")
	private UUID groupId;

	@JsonProperty("group_name")
	private String groupName;

	@JsonProperty("email")
	private String email;

	/**
	 * "admin" or "member", as AddGroupMembersRequest sets it.
	 */
	@JsonProperty("role")
	private String role;

	@JsonProperty("name")
	private String name;

	@JsonProperty("avatar")
	private String avatar;

	@JsonProperty("last_modified_at")
	private Date lastModifiedAt;

	@JsonProperty("last_modified_by")
	private String lastModifiedBy;

	public UUID getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getEmail() {
		return email;
	}

	public String getRole() {
		return role;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
}
