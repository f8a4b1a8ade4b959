/*
 * Input pairing a license string with a file id for getting a document key.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class GetDocKeyFromLicenseInput extends CompositeInput {
  public final StringProperty license = newStringProperty("license");
  public final StringProperty fileId = newStringProperty("file_id");
}
