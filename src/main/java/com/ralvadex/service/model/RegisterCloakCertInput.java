/*
 * Input for registering a certificate: a required keystore type, plus an optional X.509
 * certificate, a private key and a secured private key, each a string.
 */
package com.ralvadex.service.model;

import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

public class RegisterCloakCertInput extends CompositeInput {
  /**
   * This indicates if perform registration even if account has
   * already has a valid certificate.
   */
  public final BooleanProperty isForced = this.<BooleanProperty>newBooleanProperty("isForced").optional();
  /**
   * The only required field; a value that is not a valid KeystoreType is reported as
   * INVALID_KEYSTORE_TYPE.
   */
  public final Property<KeystoreType> keystore = newProperty("keystore", KeystoreType.class)
    .required().with(Validators.object(KeystoreType.class, ServiceError.INVALID_KEYSTORE_TYPE));
  /**
   * Declared optional(), like privateKey and securedPrivateKey, with no validator on any of the
   * three.
   */
  public final StringProperty x509Cert = this.<StringProperty>newStringProperty("x509Cert").optional();
  public final StringProperty privateKey = this.<StringProperty>newStringProperty("privateKey").optional();
  public final StringProperty securedPrivateKey = this.<StringProperty>newStringProperty("securedPrivateKey").optional();
}
