/*
 * Finishes certificate enrollment once the CA has issued the certificate. The requested cert id
 * must match the CSR stored by CSREnrollmentCloakCertProcessor. The certificate for that id is
 * then fetched from the server. Registration is started with it and the CSR's stored private key
 * data, forced, using the keystore type from the user profile.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.ProcessCACertInput;
import com.ralvadex.service.model.ProcessCACertOutput;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CSRInfo;
import com.ralvadex.ws.client.model.key.GetCACertRequest;
import com.ralvadex.ws.client.model.key.GetCACertResponse;

public class CACertProcessor extends ServiceProcessor {
    public CACertProcessor(BaseService context) {
        super(context, ProcessCACertInput.class, ProcessCACertOutput.class);
    }

    @Override
    public ServiceError doWork(final Intent i, Model request, Model response) throws Exception {

        Log.d(LogUtil.getTag(), "In CACertProcessor doWork");

        final ProcessCACertInput input = (ProcessCACertInput) request;
        final ProcessCACertOutput output = (ProcessCACertOutput) response;


        String certId = input.certId.get();

        BaseService context = getContext();
        String user = UserCredential.load(context).user.get();

        CSRInfo csrInfo = SettingsManager.getCSR(context);
        String csrCertId = csrInfo == null ? null : csrInfo.certId.get();

        // A stored CSR must exist and its cert id must equal the requested one; e.g. a request for
        // "A" with "B" stored is rejected.
        if (TextUtil.isEmpty(certId) || TextUtil.isEmpty(csrCertId) || !certId.equals(csrCertId)) {
            return LocalError.CLIENT_INVALID_INPUT;
        }

        final GetCACertRequest gcaReq = new GetCACertRequest(context);
        gcaReq.certId.set(csrCertId);
        final GetCACertResponse gcaResp = new GetCACertResponse();
        ApiManager.getInstance(getContext()).getClient().getResponse(gcaReq, gcaResp);
        // A failed server call is logged with its own error but reported to the caller as
        // CLIENT_CA_CERT_ERROR.
        if (!gcaResp.isOk()) {
            Log.e(LogUtil.getTag(), "Failed to get CA cert " + gcaResp.getServiceError());
            return LocalError.CLIENT_CA_CERT_ERROR;
        } else {
            // The server's certificate is used only if it carries the same cert id that was
            // requested.
            if (!gcaResp.certId.get().equals(csrCertId)) {
                // returned cert id does not match the cert we are expecting...error
                return LocalError.CLIENT_CA_CERT_ERROR;
            }

            String caCert = gcaResp.cert.get();
            final String privData = csrInfo.privData.get();

            // doWork ignores the returned flag and reports OK once registration has been started.
            handleRegisterCloakCert(caCert, privData);

            output.certId.set(csrCertId);

            Log.d(LogUtil.getTag(), "Get CA Cert Success. user " + user + " cert id " + csrCertId);
            return ServiceError.OK;
        }

    }

    /**
     * Builds a RegisterCloakCertInput from the CA certificate and the CSR private data, always
     * forced, and starts the CHECK_REGISTER_CLOAK_CERT operation; it always returns true.
     * KeystoreType.valueOf throws IllegalArgumentException if the profile's keystore name matches
     * no constant.
     */
    private Boolean handleRegisterCloakCert(String caCert, String privData){

        Boolean isForced = true;
        KeystoreType keystore = KeystoreType.valueOf(SettingsManager.getUserProfile(getContext()).keystore.get());
        RegisterCloakCertInput rcci = new RegisterCloakCertInput();
        rcci.x509Cert.set(caCert);
        rcci.securedPrivateKey.set(privData);
        rcci.isForced.set(isForced);
        rcci.keystore.set(keystore);
        Log.d(LogUtil.getTag(),"In handleImportPartnerKeyCert, register new cert isForced "+ rcci.isForced.get());
        BaseOperations.CHECK_REGISTER_CLOAK_CERT.start(getContext(), rcci);
        return isForced;

    }

}
