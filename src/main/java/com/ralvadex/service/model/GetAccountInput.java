/*
 * Input with one optional forced flag for fetching the account.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.BooleanProperty;

public class GetAccountInput extends CompositeInput {
  public final BooleanProperty forced = this.<BooleanProperty>newBooleanProperty("forced").optional();
}
