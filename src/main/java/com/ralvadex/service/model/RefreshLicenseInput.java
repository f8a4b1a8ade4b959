/*
 * Input for refreshing licenses: a forced flag, flags that select solicitation and reply queries,
 * and optional solicitor and approver addresses.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

public class RefreshLicenseInput extends CompositeInput {
  public final BooleanProperty forced = newBooleanProperty("forced");
  public final BooleanProperty queryLicenseSolicitations = newBooleanProperty("query_license_solicitations");
  public final BooleanProperty queryLicenseReplies = newBooleanProperty("query_license_replies");
  /**
   * Passed through lower() and trim(), then an email validator reporting INVALID_SOLICITOR;
   * approver follows the same chain with INVALID_APPROVER.
   */
  public final StringProperty solicitor = this.<StringProperty>newStringProperty("solicitor").lower().trim().optional()
    .with(Validators.email(ServiceError.INVALID_SOLICITOR));
  public final StringProperty approver = this.<StringProperty>newStringProperty("approver").lower().trim().optional()
    .with(Validators.email(ServiceError.INVALID_APPROVER));
}
