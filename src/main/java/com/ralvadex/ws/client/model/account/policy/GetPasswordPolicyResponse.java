/*
 * Holds the reply to a password policy lookup, exposing the policy as a PasswordPolicyInfo under
 * the JSON key policy.
 */
package com.ralvadex.ws.client.model.account.policy;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class GetPasswordPolicyResponse extends Response {
    public final Property<PasswordPolicyInfo> policy = newProperty("policy", PasswordPolicyInfo.class);
}
