/*
 * Output holding the created file id, guest and error user lists, and licenses as one string.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CreateCloakWebLicensesOutput extends CompositeOutput {
  public final StringProperty fileId = newStringProperty("fileId");
  public final StringListProperty guestUsers = newStringListProperty("guest_users");
  public final StringListProperty errorUsers = newStringListProperty("error_users");
  public final StringProperty licenses = newStringProperty("licenses");
}
