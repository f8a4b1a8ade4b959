/*
 * Output listing the recipients who ended up as guest users and those who ended in error.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringListProperty;

public class AddRecipientsOutput extends CompositeOutput {
  public final StringListProperty guestUsers = newStringListProperty("guest_users");
  public final StringListProperty errorUsers = newStringListProperty("error_users");
}
