/*
 * Output carrying back the name of the created account.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class CreateAccountOutput extends CompositeOutput {
  public final StringProperty accountName = newStringProperty("account_name");
}
