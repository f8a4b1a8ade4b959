/*
 * Session-authenticated GET on /events that adds two optional filters to the range parameters
 * inherited from RangeQueryRequest; each filter is normalized and then checked by a Validators
 * rule tied to its own ServiceError.
 */
package com.ralvadex.ws.client.model.event;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * A class define JSON model for query account events.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/events")
@SuppressWarnings({"WeakerAccess", "unused"})
public class QueryEventsRequest extends RangeQueryRequest {

  // Trimmed before the account-name check; optional, so it may be left unset.
  public final StringProperty account = newStringProperty("account")
      .trim()
      .optional()
      .with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));

  // Trimmed and lower-cased before the email check.
  public final StringProperty requestor = newStringProperty("requestor")
      .trim()
      .lower()
      .optional()
      .with(Validators.email(ServiceError.INVALID_EMAIL));

  public QueryEventsRequest(Context context) {
    super(context);
  }
}
