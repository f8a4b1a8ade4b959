/*
 * Response to uploading a file slice; it declares no fields of its own.
 */
package com.ralvadex.ws.client.model.file.single;

import com.ralvadex.ws.client.model.common.Response;

public class UploadFileSliceResponse extends Response {

}
