/*
 * Empty reply type for a policy update, adding nothing to Response.
 */
package com.ralvadex.ws.client.model.account.policy;

import com.ralvadex.ws.client.model.common.Response;

public class SetPasswordPolicyResponse extends Response {

}
