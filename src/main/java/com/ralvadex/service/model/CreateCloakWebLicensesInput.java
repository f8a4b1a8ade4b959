/*
 * Input for creating web licenses: file name, key type, key, passphrase and recipient list, all
 * plain properties.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CreateCloakWebLicensesInput extends CompositeInput {
  public final StringProperty fileName = newStringProperty("file_name");
  public final StringProperty keyType = newStringProperty("key_type");
  public final StringProperty key = newStringProperty("key");
  public final StringProperty passphrase = newStringProperty("passphrase");
  public final StringListProperty recipients = newStringListProperty("recipients");
}
