/*
 * Input for cloaking one file. It holds the source URI, preview path, optional destination
 * directory, recipients, document name, text, and share, delete and chat flags. The path and name
 * fields carry validators that report specific local errors.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

public class CloakFileInput extends CompositeInput {
  /**
   * Trimmed, and checked by a string validator that reports CLIENT_INVALID_URI; there is no
   * required() or optional() call.
   */
  public final StringProperty originalFileUri = this.<StringProperty>newStringProperty("original_file_uri")
    .trim().with(Validators.string(LocalError.CLIENT_INVALID_URI));
  public final StringProperty previewPath = this.<StringProperty>newStringProperty("preview_path").trim()
    .with(Validators.string(LocalError.CLIENT_INVALID_PATH));
  /**
   * The only path declared optional(); it shares the CLIENT_INVALID_PATH validator with
   * previewPath.
   */
  public final StringProperty destinationDir = this.<StringProperty>newStringProperty("destination_dir").trim().optional()
    .with(Validators.string(LocalError.CLIENT_INVALID_PATH));
  public final StringListProperty recipients = newStringListProperty("recipients");
  /**
   * Declared required(), with a validator that reports CLIENT_INVALID_DOC_NAME.
   */
  public final StringProperty documentName = this.<StringProperty>newStringProperty("document_name").required()
    .with(Validators.string(LocalError.CLIENT_INVALID_DOC_NAME));
  public final StringProperty text = newStringProperty("text");
  public final BooleanProperty share = newBooleanProperty("share");
  /**
   * This flag and sendChat are declared optional(), while share is not.
   */
  public final BooleanProperty deleteOriginal = newBooleanProperty("delete_original").<BooleanProperty>optional();
  public final BooleanProperty sendChat = newBooleanProperty("send_chat").<BooleanProperty>optional();
}
