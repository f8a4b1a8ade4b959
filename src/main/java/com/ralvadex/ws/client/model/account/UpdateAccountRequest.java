/*
 * Describes the session-authenticated PUT of /accounts/{account_name}. It adds editable account
 * and contact fields to the inherited account name. Only the type is required. The other fields
 * have no required check, and most are only trimmed.
 */
package com.ralvadex.ws.client.model.account;

import android.content.Context;

import com.ralvadex.enumeration.AccountType;
import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Update an existing account.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(	
		method = "PUT",
		path = "/accounts/{account_name}")
public class UpdateAccountRequest extends SingleAccountRequestBase {

	/**
	 * The status is optional. When present, it must pass the EntityStatus object validator, and a
	 * failure is reported as INVALID_ACCOUNT_STATUS.
	 */
	public final Property<EntityStatus> status = newProperty("status", EntityStatus.class)
			.with(Validators.object(EntityStatus.class, ServiceError.INVALID_ACCOUNT_STATUS));

	/**
	 * The domains are sent as a set of strings and have no validator.
	 */
	public final StringSetProperty domains = newStringSetProperty("domains");
	
	public final StringProperty contactEmail = (StringProperty) newStringProperty("contact_email")
			.trim().lower()
			.with(Validators.email(ServiceError.INVALID_REQUEST));

	/**
	 * This field and the ones that follow are only trimmed. They have no required check and no
	 * validator.
	 */
	public final StringProperty accountAvatar = newStringProperty("account_avatar").trim();
	
	public final StringProperty contactName = newStringProperty("contact_name").trim();
	
	public final StringProperty contactPhone = newStringProperty("contact_phone").trim();
	
	public final StringProperty contactAddress = newStringProperty("contact_address").trim();
	
	public final StringProperty contactPostalCode = newStringProperty("contact_postal_code").trim();
	
	public final StringProperty displayName = newStringProperty("account_display_name").trim();
	
	public final StringProperty accountAddress = newStringProperty("account_address").trim();
	
	public final StringProperty accountPlace = newStringProperty("account_place").trim();
	
	public final StringProperty accountLocation = newStringProperty("account_location").trim();
	
	/**
	 * The type is required even on an update. Every update must therefore restate it, as a create
	 * does.
	 */
	public final Property<AccountType> type = newProperty("type", AccountType.class)
			.required()
			.with(Validators.object(AccountType.class, ServiceError.INVALID_ACCOUNT_TYPE));

	public UpdateAccountRequest(Context context) {
		super(context);
	}

}
