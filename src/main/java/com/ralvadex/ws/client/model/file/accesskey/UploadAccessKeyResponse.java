/*
 * Response to uploading an access key; it declares no fields of its own.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import com.ralvadex.ws.client.model.common.Response;

public class UploadAccessKeyResponse extends Response {

}
