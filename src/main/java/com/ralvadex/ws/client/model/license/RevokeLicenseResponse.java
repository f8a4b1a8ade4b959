/*
 * Empty response to a license revocation, adding nothing to Response.
 */
package com.ralvadex.ws.client.model.license;

import com.ralvadex.ws.client.model.common.Response;

public class RevokeLicenseResponse extends Response {
}
