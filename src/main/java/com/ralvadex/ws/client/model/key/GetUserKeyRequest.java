/*
 * Session-authenticated GET to /keys/user with no parameters of its own. It is Serializable with a
 * fixed serialVersionUID.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;

import java.io.Serializable;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/keys/user")
public class GetUserKeyRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    public GetUserKeyRequest(Context context) {
        super(context);
    }

    @Override
    public void validate() throws ServiceException {
        super.validate();
    }
}
