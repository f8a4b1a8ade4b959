/*
 * Input for creating an account: an account name and an AccountType value, neither with a
 * validator.
 */
package com.ralvadex.service.model;

import com.ralvadex.enumeration.AccountType;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CreateAccountInput extends CompositeInput {
  public final StringProperty accountName = newStringProperty("account_name");
  public final Property<AccountType> type = newProperty("type", AccountType.class);
}
