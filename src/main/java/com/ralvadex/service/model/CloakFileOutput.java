/*
 * Output of the cloaking step: the cloaked file's path, its recipients split into guest and error
 * users, and share and app-rate flags.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CloakFileOutput extends CompositeOutput {
  public final StringProperty clkFilePath = newStringProperty("clk_file_path");
  public final StringListProperty recipients = newStringListProperty("recipients");
  public final StringListProperty guestUsers = newStringListProperty("guest_users");
  public final StringListProperty errorUsers = newStringListProperty("error_users");
  public final BooleanProperty share = newBooleanProperty("share");
  /**
   * Stored under the key shareAppRate, not showAppRate, so any lookup by key must use that
   * spelling.
   */
  public final BooleanProperty showAppRate = newBooleanProperty("shareAppRate");
}
