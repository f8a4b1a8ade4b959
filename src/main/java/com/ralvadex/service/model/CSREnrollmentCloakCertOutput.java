package com.ralvadex.service.model;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Both key-management flags are required; their keys are camelCase, unlike cert_id.
 */
public class CSREnrollmentCloakCertOutput extends CompositeOutput {
  /**
   * Optional, but when present it must pass the timeuuid check, else INVALID_CERTIFICATE_ID.
   */
  public final UuidProperty certId = this.<UuidProperty>newUuidProperty("cert_id").optional()
    .with(Validators.timeuuid(ServiceError.INVALID_CERTIFICATE_ID));
  /**
   * This tells whether the user manages the private key of the certificate.
   */
  public final BooleanProperty isKeyUserManaged = this.<BooleanProperty>newBooleanProperty("isKeyUserManaged").required();
  /**
   * This tells whether the partner manages the private key. Its sibling is {@link #isKeyUserManaged}.
   */
  public final BooleanProperty isKeyPartnerManaged = this.<BooleanProperty>newBooleanProperty("isKeyPartnerManaged")
    .required();
}
