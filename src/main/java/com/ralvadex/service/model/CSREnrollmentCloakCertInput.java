package com.ralvadex.service.model;

import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Input for CSR enrollment; isForced may be omitted.
 */
public class CSREnrollmentCloakCertInput extends CompositeInput {
  /**
   * This indicates if perform enrollment even if account has
   * already has a valid certificate.
   */
  public final BooleanProperty isForced = this.<BooleanProperty>newBooleanProperty("isForced").optional();
  /**
   * Required; a value outside KeystoreType reports INVALID_KEYSTORE_TYPE.
   */
  public final Property<KeystoreType> keystore = newProperty("keystore", KeystoreType.class)
    .required().with(Validators.object(KeystoreType.class, ServiceError.INVALID_KEYSTORE_TYPE));
}
