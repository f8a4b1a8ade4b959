/*
 * Holds one account decoded from JSON. Jackson writes each private field from its @JsonProperty
 * key, and the getters only read the fields back, so nothing here changes a value after decoding.
 * A key missing from the JSON leaves its field null, and that includes the Set and both Dates, so
 * a caller has to check each getter's result for null.
 */
package com.ralvadex.ws.client.model.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Set;

/**
 * Account record as the server sends it under "account" (GetAccountInfoResponse). The JSON keys are
 * the snake_case names that UpdateAccountRequest sends and the account table stores. Times arrive
 * as epoch milliseconds. Read-only: Jackson fills the fields directly.
 */
public class AccountInfo {

	@JsonProperty("account_name")
	private String name;

	@JsonProperty("account_display_name")
	private String displayName;

	/**
	 * An AccountType value such as "community"; Account converts it.
	 */
	@JsonProperty("type")
	private String type;

	@JsonProperty("status")
	private String status;

	/**
	 * A JSON array decoded into a Set, so a name that repeats in the array is kept once. It stays
	 * null when the key is absent, rather than becoming an empty set.
	 */
	@JsonProperty("domains")
	private Set<String> domains;

	@JsonProperty("account_address")
	private String accountAddress;

	@JsonProperty("account_avatar")
	private String accountAvatar;

	@JsonProperty("account_location")
	private String accountLocation;

	@JsonProperty("account_place")
	private String accountPlace;

	@JsonProperty("contact_name")
	private String contactName;

	@JsonProperty("contact_email")
	private String contactEmail;

	@JsonProperty("contact_phone")
	private String contactPhone;

	@JsonProperty("contact_address")
	private String contactAddress;

	@JsonProperty("contact_postal_code")
	private String contactPostalCode;

	/**
	 * Jackson reads the server's number into a Date. The same holds for last_modified_at below.
	 */
	@JsonProperty("created_at")
	private Date createdAt;

	@JsonProperty("created_by")
	private String createdBy;

	@JsonProperty("last_modified_at")
	private Date lastModifiedAt;

	@JsonProperty("last_modified_by")
	private String lastModifiedBy;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Returns the decoded set itself, not a copy, so a caller that changes it also changes this
	 * object.
	 */
	public Set<String> getDomains() {
		return domains;
	}

	public String getAccountAddress() {
		return accountAddress;
	}

	public String getAccountAvatar() {
		return accountAvatar;
	}

	public String getAccountLocation() {
		return accountLocation;
	}

	public String getAccountPlace() {
		return accountPlace;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getContactAddress() {
		return contactAddress;
	}

	public String getContactPostalCode() {
		return contactPostalCode;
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
