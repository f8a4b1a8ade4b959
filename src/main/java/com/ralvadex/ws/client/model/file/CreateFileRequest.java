/*
 * Session-authenticated POST to /files describing a new file: a required name plus an optional
 * slice count, size, Base64 data, access key and digest of the original content. The name and the
 * numeric and data fields each carry their own validator and ServiceError, and CreateFileResponse
 * models the reply holding the new file id.
 */
package com.ralvadex.ws.client.model.file;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * JSON model for creating new files.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/files")
@SuppressWarnings({"WeakerAccess", "unused"})
public class CreateFileRequest extends Request {
  public final StringProperty fileName =
      newStringProperty("file_name").trim().required().with(Validators.string(ServiceError.INVALID_FILE_NAME));
  // Both counts are checked with Validators.gt against 0L, each reporting its own error code.
  public final LongProperty numSlices =
      newLongProperty("num_slices").optional().with(Validators.gt(0L, ServiceError.INVALID_FILE_SLICE_COUNT));
  public final LongProperty fileSize =
      newLongProperty("file_size").optional().with(Validators.gt(0L, ServiceError.INVALID_FILE_SIZE));
  // Checked by Validators.base64, reporting INVALID_FILE_DATA.
  public final Base64Property data =
      newBase64Property("data").optional().with(Validators.base64(ServiceError.INVALID_FILE_DATA));
  // Nested FileAccessKeyInfo object, bound by class rather than by TypeReference since it has no
  // generic parameter.
  public final Property<FileAccessKeyInfo> accessKey =
      newProperty("access_key", FileAccessKeyInfo.class).optional();

  public final StringProperty originalDigestType = newStringProperty("original_digest_type").trim().optional();

  public final StringProperty originalDigest = newStringProperty("original_digest").trim().optional();

  public CreateFileRequest(Context context) {
    super(context);
  }
}
