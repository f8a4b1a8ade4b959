package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.BooleanProperty;

/**
 * Both key-management flags are required; unlike the other certificate outputs there is no
 * cert_id.
 */
public class RegisterCloakCertOutput extends CompositeOutput {
  /**
   * This tells whether the user manages the private key of the certificate.
   */
  public final BooleanProperty isKeyUserManaged = this.<BooleanProperty>newBooleanProperty("isKeyUserManaged")
    .required();
  /**
   * This tells whether the partner manages the private key. Its sibling is {@link #isKeyUserManaged}.
   */
  public final BooleanProperty isKeyPartnerManaged = this.<BooleanProperty>newBooleanProperty("isKeyPartnerManaged")
    .required();
}
