/*
 * Input with one required certificate id, checked by a time-UUID validator that reports
 * INVALID_CERTIFICATE_ID.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

public class RevokeCloakCertInput extends CompositeInput {
  public final UuidProperty certId = this.<UuidProperty>newUuidProperty("cert_id").required()
    .with(Validators.timeuuid(ServiceError.INVALID_CERTIFICATE_ID));
}
