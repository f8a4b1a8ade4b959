/*
 * Revokes the signed-in user's stored cloak certificate on the server and deletes the local row
 * only after the server confirms. The revoke request uses the id of the certificate found locally,
 * not the id given in the input. A missing certificate returns CERTIFICATE_NOT_FOUND, and every
 * other ServiceException is rethrown to the caller.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.Certificate;
import com.ralvadex.db.query.CloakCerts;
import com.ralvadex.db.tables.CloakCert;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.RevokeCloakCertInput;
import com.ralvadex.service.model.RevokeCloakCertOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.RevokeCloakCertRequest;
import com.ralvadex.ws.client.model.key.RevokeCloakCertResponse;

import java.util.UUID;

public class RevokeCloakCertProcessor extends ServiceProcessor {
    /**
     * Instance state that holds the id being revoked during one doWork call.
     */
    private UUID certId;


    public RevokeCloakCertProcessor(BaseService context) {
        super(context,
                RevokeCloakCertInput.class,
                RevokeCloakCertOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model inputModel, Model outputModel)
            throws Exception {
        RevokeCloakCertInput req = (RevokeCloakCertInput) inputModel;
        // The input id is parsed here, but the stored certificate's id replaces it below whenever
        // the lookup succeeds.
        certId = req.certId.asUuid();
        BaseService context = getContext();
        UserCredential credential = UserCredential.load(context);
        String userId = credential.user.get();
        // look up the user's existing cloak cert
        try {
            Certificate creatorCert = ClkCertHelper.getCert(getContext(), userId);
            Log.d(LogUtil.getTag(), "Found creatorCert: " + creatorCert);
            // UUID.fromString throws IllegalArgumentException if the stored id is not in UUID
            // form.
            certId =  UUID.fromString(creatorCert.getId());


            RevokeCloakCertRequest rccReq = new RevokeCloakCertRequest(context);
            rccReq.certId.set(certId);
            RevokeCloakCertResponse rReq = new RevokeCloakCertResponse();
            ApiManager.getInstance(getContext()).getClient().getResponse(rccReq, rReq);
            Log.d(LogUtil.getTag(), "In RevokeCloakCertProcessor, rccr ok " + rReq.isOk());
            // When the server refuses the revocation, CLIENT_REVOKE_CLOAK_CERT is returned and the
            // local row is kept.
            if(!rReq.isOk()) {
                Log.w(LogUtil.getTag(), "In RevokeCloakCertProcessor, failed to revoke API call " + rReq.getServiceError());
                return LocalError.CLIENT_REVOKE_CLOAK_CERT;
            }else{
                Log.d(LogUtil.getTag(), "In RevokeCloakCertProcessor, revoke API call successfully");
                // The local row is fetched by user and certificate id, and it is deleted only
                // after a successful server call.
                CloakCert cc = CloakCerts.find(context, userId, certId.toString(), true);
                Log.d(LogUtil.getTag(), "In RevokeCloakCertProcessor, delete cc certId " + cc.certId);
                CloakCerts.delete(context, cc);
            }
        } catch (ServiceException sEx) {
            // Other service errors are passed on to the caller.
            if (sEx.getServiceError() == ServiceError.CERTIFICATE_NOT_FOUND) {
                Log.i(LogUtil.getTag(), "In revoke cloak cert, user certificate not found for " + userId);
                return ServiceError.CERTIFICATE_NOT_FOUND;
            }
            throw sEx;
         }
        return ServiceError.OK;
    }
}
