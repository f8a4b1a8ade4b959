/*
 * Output holding the fetched Account table row object.
 */
package com.ralvadex.service.model;

import com.ralvadex.db.tables.Account;
import com.ralvadex.ws.client.model.property.Property;

public class GetAccountOutput extends CompositeOutput {
  public final Property<Account> account = newProperty("account", Account.class);
}
