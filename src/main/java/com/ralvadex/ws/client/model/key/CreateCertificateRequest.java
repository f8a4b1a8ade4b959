/*
 * Session-authenticated PUT to /keys/certificates that uploads a certificate, with both the type
 * and the base64-carried data required. It implements Serializable with a fixed serialVersionUID,
 * so stored forms stay compatible as long as the fields are unchanged.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.crypto.CertUtil;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;

import java.io.Serializable;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "PUT", path = "/keys/certificates")
public class CreateCertificateRequest extends Request implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * cert_type uses CertUtil.CertType, a different enum from the CloakCertType used by the cloak
     * certificate requests.
     */
    public final Property<CertUtil.CertType>   certType   = newProperty("cert_type", CertUtil.CertType.class).required();
    public final Base64Property       certData   = (Base64Property) newBase64Property("cert_data").required();
    
    public CreateCertificateRequest(Context context) {
        super(context);
    }
}
