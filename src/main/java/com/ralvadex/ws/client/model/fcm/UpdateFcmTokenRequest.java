/*
 * Session-authenticated POST to /fcm that uploads the device's FCM token, with an optional flag
 * sent under the key isForced.
 */
package com.ralvadex.ws.client.model.fcm;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * A class define JSON model for uploading user FCM token to server.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/fcm")
@SuppressWarnings({"WeakerAccess", "unused"})
public class UpdateFcmTokenRequest extends Request {

  // Required: trimmed, then checked by Validators.string, which reports INVALID_FCM_TOKEN on
  // failure.
  public final StringProperty fcmToken = newStringProperty("fcm_token")
      .trim()
      .required()
      .with(Validators.string(ServiceError.INVALID_FCM_TOKEN));

  // Its JSON key is camel-case isForced, unlike the snake_case keys elsewhere; renaming it changes
  // the field sent in the request.
  public final BooleanProperty isForced =
      newBooleanProperty("isForced").optional();

  public UpdateFcmTokenRequest(Context context) {
    super(context);
  }
}
