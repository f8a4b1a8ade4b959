/*
 * Describes a session-authenticated GET of the password policy for one account, taking only the
 * Android context and declaring no request properties.
 */
package com.ralvadex.ws.client.model.account.policy;

import android.content.Context;

import com.ralvadex.ws.client.model.account.SingleAccountRequestBase;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/accounts/{account_name}/password-policy")
public class GetPasswordPolicyRequest extends SingleAccountRequestBase {
    public GetPasswordPolicyRequest(Context context) {
        super(context);
    }
}
