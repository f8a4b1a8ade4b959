/*
 * Request model for updating an account's status, domains, contact details and display data. Most
 * string properties are trimmed on input. Only the account type is marked required, and it fails
 * with INVALID_ACCOUNT_TYPE when the object check rejects it. The contact email is the only other
 * validated field, failing with INVALID_REQUEST.
 */
package com.ralvadex.service.model;

import com.ralvadex.enumeration.AccountType;
import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.utils.Validators;

public class UpdateAccountInput extends CompositeInput {
    public final Property<EntityStatus> status = newProperty("status", EntityStatus.class);

    /**
     * Domains arrive as a set of strings and get no trimming or validation.
     */
    public final StringSetProperty domains = newStringSetProperty("domains");

    public final StringProperty contactEmail = (StringProperty) newStringProperty("contact_email").trim().lower().with(Validators.email(ServiceError.INVALID_REQUEST));

    public final StringProperty accountAvatar = newStringProperty("account_avatar").trim();
    public final StringProperty contactName = newStringProperty("contact_name").trim();
    public final StringProperty contactPhone = newStringProperty("contact_phone").trim();
    public final StringProperty contactAddress = newStringProperty("contact_address").trim();
    public final StringProperty contactPostalCode = newStringProperty("contact_postal_code").trim();
    public final StringProperty displayName = newStringProperty("account_display_name").trim();
    public final StringProperty accountAddress = newStringProperty("account_address").trim();
    public final StringProperty accountPlace = newStringProperty("account_place").trim();
    public final StringProperty accountLocation = newStringProperty("account_location").trim();
    public final Property<AccountType> type = newProperty("type", AccountType.class).required().with(Validators.object(AccountType.class, ServiceError.INVALID_ACCOUNT_TYPE));
}
