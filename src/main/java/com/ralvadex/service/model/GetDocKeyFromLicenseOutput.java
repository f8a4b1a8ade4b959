/*
 * Output holding the resulting document key string.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class GetDocKeyFromLicenseOutput extends CompositeOutput {
  public final StringProperty docKey = newStringProperty("doc_key");
}
