/*
 * Models the reply to a solicitation delete, which declares no fields of its own.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import com.ralvadex.ws.client.model.common.Response;

public class DeleteLicenseSolicitationResponse extends Response {
}
