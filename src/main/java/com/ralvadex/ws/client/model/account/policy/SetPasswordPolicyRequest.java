/*
 * Describes a session-authenticated POST that sets an account's password policy; the single policy
 * property is required and checked as a PasswordPolicyInfo object.
 */
package com.ralvadex.ws.client.model.account.policy;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.SingleAccountRequestBase;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/accounts/{account_name}/password-policy")
public class SetPasswordPolicyRequest extends SingleAccountRequestBase {
    /**
     * A policy failing Validators.object for PasswordPolicyInfo is reported as
     * ServiceError.INVALID_PASSWORD_POLICY, not a generic request error.
     */
    public final Property<PasswordPolicyInfo> policy = newProperty("policy", PasswordPolicyInfo.class).required()
            .with(Validators.object(PasswordPolicyInfo.class, ServiceError.INVALID_PASSWORD_POLICY));

    public SetPasswordPolicyRequest(Context context) {
        super(context);
    }
}
