/*
 * Describes the session-authenticated POST to /accounts, which sends an account name and a type.
 * In validate, the inherited checks run first. The raw name is then passed through
 * AccountUtil.normalizeName, and the result is kept on the request without being serialized.
 */
package com.ralvadex.ws.client.model.account;

import android.content.Context;
import android.util.Log;

import com.ralvadex.enumeration.AccountType;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.AccountUtil;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Create account.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(	
		method = "POST",
		path = "/accounts")
public class CreateAccountRequest extends Request {

	/**
	 * The name is trimmed before the required check and the string validator run. Any failure is
	 * reported as INVALID_ACCOUNT_NAME.
	 */
	public final StringProperty accountName = (StringProperty) newStringProperty("account_name")
			.trim().required()
			.with(Validators.string(ServiceError.INVALID_ACCOUNT_NAME));
	
	/**
	 * The type is mandatory and must pass the AccountType object validator.
	 */
	public final Property<AccountType> type = newProperty("type", AccountType.class)
			.required()
			.with(Validators.object(AccountType.class, ServiceError.INVALID_ACCOUNT_TYPE));
	
	/**
	 * This field stays null until validate has normalized the name successfully. Read it only
	 * after validation.
	 */
	private String normalizedName;

	@Override
	public void validate() throws ServiceException {
		// The inherited validation runs first. If it throws, normalization is never attempted.
		super.validate();
		final String originalName = accountName.get();
		try {
			String name = AccountUtil.normalizeName(originalName);
			this.setNormalizedName(name);
		} catch (final Exception ex) {
			Log.w(LogUtil.getTag(), "Invalid account name: " + originalName);
			throwError(ServiceError.INVALID_ACCOUNT_NAME);
		}
	}


	public CreateAccountRequest(final Context context) {
		super(context);
	}

	/**
	 * JsonIgnore keeps the derived name out of the Jackson payload. Only account_name and type are
	 * sent.
	 */
	@JsonIgnore
	public String getNormalizedName() {
		return normalizedName;
	}

	@JsonIgnore
	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
}
