/*
 * Input naming the file to download and the user it comes from; both are declared required().
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class DownloadFileInput extends CompositeInput {
  public final StringProperty fileId = this.<StringProperty>newStringProperty("file_id").required();
  public final StringProperty fromUser = this.<StringProperty>newStringProperty("from_user").required();
}
