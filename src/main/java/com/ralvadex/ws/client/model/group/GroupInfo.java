package com.ralvadex.ws.client.model.group;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Group record as the server sends it in the "list" of QueryGroupsResponse and under "group" of
 * GetGroupInfoResponse, with snake_case keys. Ids are (time) UUIDs and times epoch milliseconds.
 * Read-only: Jackson fills the fields directly.
 */
public class GroupInfo {

	@JsonProperty("group_id")
	private UUID groupId;

	@JsonProperty("group_name")
	private String groupName;

	@JsonProperty("group_owner")
	private String groupOwner;

	/**
	 * A GroupType value such as "account" or "personal"; Group converts it.
	 */
	@JsonProperty("group_type")
	private String groupType;

	/**
	 * The caller's role in the group, e.g. "admin" or "member".
	 */
	@JsonProperty("role")
	private String role;

	@JsonProperty("avatar")
	private String avatar;

	@JsonProperty("parent_group_id")
	private UUID parentGroupId;

	@JsonProperty("parent_group_name")
	private String parentGroupName;

	@JsonProperty("sub_groups")
	private Map<String, String> subGroups;

	@JsonProperty("created_at")
	private Date createdAt;

	@JsonProperty("created_by")
	private String createdBy;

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

	public String getGroupOwner() {
		return groupOwner;
	}

	public String getGroupType() {
		return groupType;
	}

	public String getRole() {
		return role;
	}

	public String getAvatar() {
		return avatar;
	}

	public UUID getParentGroupId() {
		return parentGroupId;
	}

	public String getParentGroupName() {
		return parentGroupName;
	}

	public Map<String, String> getSubGroups() {
		return subGroups;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
}
