/*
 * Output echoing the downloaded file's id.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class DownloadFileOutput extends CompositeOutput {
  public final StringProperty fileId = newStringProperty("file_id");
}
