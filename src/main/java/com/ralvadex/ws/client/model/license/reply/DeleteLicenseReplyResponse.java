/*
 * Empty response to deleting a license reply, adding nothing to Response.
 */
package com.ralvadex.ws.client.model.license.reply;

import com.ralvadex.ws.client.model.common.Response;

public class DeleteLicenseReplyResponse extends Response {
}
