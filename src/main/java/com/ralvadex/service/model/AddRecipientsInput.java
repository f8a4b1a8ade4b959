/*
 * Input for adding recipients: the path of a cloaked file plus a list of recipient strings.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class AddRecipientsInput extends CompositeInput {
  public final StringProperty clkFilePath = newStringProperty("clk_file_path");
  public final StringListProperty recipients = newStringListProperty("recipients");
}
