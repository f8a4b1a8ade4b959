/*
 * Enrolls a certificate for the signed-in user by submitting a new CSR. When the user's
 * certificate is found and enrollment is not forced, nothing is sent and OK is returned. Forcing
 * throws FORCED_CSR_ENROLLMENT so that it takes the same path as a missing certificate. That path
 * refuses when a CSR is already pending, when cert expiry settings can't be loaded, or when keys
 * are partner-managed. Otherwise it creates a CSR, exports its private key and sends the CSR, then
 * stores the CSR, key and cert id as PENDING for CACertProcessor to complete.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.X509CSR;
import com.ralvadex.enumeration.ApprovalStatus;
import com.ralvadex.enumeration.ClientAppType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.fcm.RegTokenInfo;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.AccountConfigHelper;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.CSREnrollmentCloakCertInput;
import com.ralvadex.service.model.CSREnrollmentCloakCertOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertRequest;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertResponse;
import com.ralvadex.ws.client.model.key.CSRInfo;

import java.util.Date;

public class CSREnrollmentCloakCertProcessor extends ServiceProcessor {



    /**
     * Client type sent with each enrollment request, taken from the string form of
     * ClientAppType.ANDROID.
     */
    public static String CLIENT_TYPE = ClientAppType.ANDROID.toString();

    public CSREnrollmentCloakCertProcessor(BaseService context) {
        super(context, CSREnrollmentCloakCertInput.class, CSREnrollmentCloakCertOutput.class);
    }

    @Override
    public ServiceError doWork(final Intent i, Model request, Model response) throws Exception {

        Log.d(LogUtil.getTag(), "In CSREnrollmentCloakCertProcessor doWork");

        final CSREnrollmentCloakCertInput input = (CSREnrollmentCloakCertInput) request;
        final CSREnrollmentCloakCertOutput output = (CSREnrollmentCloakCertOutput) response;

        // isForced may be null; null is handled as not forced throughout.
        Boolean isForced = input.isForced.get();

        Log.d(LogUtil.getTag(),"In CSREnrollmentCloakCertProcessor isForced "+ isForced);

        BaseService context = getContext();
        UserCredential credential = UserCredential.load(context);
        String account = credential.account.get();

        String user = credential.user.get();

        try {
            Certificate creatorCert;

            if (isForced != null && isForced ){
                Log.d(LogUtil.getTag(), "In CSREnrollmentCloakCertProcessor isForced");
                throw new ServiceException(ServiceError.FORCED_CSR_ENROLLMENT);
            }

            // Only a found certificate skips enrollment; getCert reports absence through a
            // ServiceException handled below.
            creatorCert = ClkCertHelper.getCert(getContext(), user);
            Log.d(LogUtil.getTag(), "Found creatorCert: " + creatorCert);
        } catch (ServiceException e){
            // Only these three errors lead to enrollment; any other ServiceException is returned
            // as is, and other exception types leave doWork uncaught.
            if ( (e.getServiceError() == ServiceError.CERTIFICATE_NOT_FOUND) ||
                 (e.getServiceError() == ServiceError.FORCED_CERT_REG) ||
                 (e.getServiceError() == ServiceError.FORCED_CSR_ENROLLMENT) ){
                Log.i(LogUtil.getTag(), "User certificate not found for " + user);

                // Forced enrollment skips the pending check below, so on success a new CSR
                // replaces the pending one.
                CSRInfo csrInfo = SettingsManager.getCSR(context);
                // A pending CSR already exists and enrollment is not forced
                if (((isForced == null) || (!isForced)) && csrInfo != null && csrInfo.status.get().equals( ApprovalStatus.PENDING.toString())) {
                    return LocalError.CLIENT_CSR_CERT_PENDING;
                }

                //Check CloakCertExpiry before each submission attempt. If not available return error
                if(!AccountConfigHelper.loadCloakCertExpiry(context)){
                    return LocalError.CLIENT_CSR_CERT_ERROR;
                }

                // The keystore type must be present, since toString is called on it. E.g.
                // GATEWAY_USER is user-managed but not partner-managed and proceeds to CSR
                // creation, while CLOAK_PARTNER sets both flags and stops.
                KeystoreType keystoreType = input.keystore.get();
                Log.d(LogUtil.getTag(),"keystoreType "+keystoreType.toString());

                Boolean isKeyUserManaged = KeystoreType.USER == keystoreType || KeystoreType.GATEWAY_USER == keystoreType ||
                        KeystoreType.CLOAK_PARTNER == keystoreType || KeystoreType.GATEWAY_PARTNER == keystoreType ;

                Log.d(LogUtil.getTag(),"isKeyUserManaged: "+isKeyUserManaged);
                output.isKeyUserManaged.set(isKeyUserManaged);

                // Partner managed keys need no CSR enrollment
                Boolean isKeyPartnerManaged = (KeystoreType.CLOAK_PARTNER == keystoreType || KeystoreType.GATEWAY_PARTNER == keystoreType);
                Log.d(LogUtil.getTag(),"isKeyPartnerManaged: "+ isKeyPartnerManaged);
                // Both flags are set on the output before the partner check, so the caller sees
                // them even with the CLIENT_PARTNER_MANAGED_CERT result.
                output.isKeyPartnerManaged.set(isKeyPartnerManaged);

                if(isKeyPartnerManaged){
                    Log.d(LogUtil.getTag(), "Partner managed key. CSR enrollment not needed.");
                    return LocalError.CLIENT_PARTNER_MANAGED_CERT;
                }
                CloakCertType et = SettingsManager.getCloakCertType(getContext());
                Log.d(LogUtil.getTag(), "cloakCertType: " + et);
                final X509CSR csr = new X509CSR(context);
                // createCSR must run before getCsr and exportPrivateKey, which read the CSR and
                // key it creates.
                csr.createCSR(user);
                String csrStr = csr.getCsr();

                Log.d(LogUtil.getTag(), "In CSREnrollmentCloakCertProcessor doWork csr " + csrStr);
                String privDataStr = csr.exportPrivateKey();
                Log.d(LogUtil.getTag(), "In CSREnrollmentCloakCertProcessor doWork private key exported");

                final CSREnrollmentCloakCertRequest ecrReq = new CSREnrollmentCloakCertRequest(context);
                ecrReq.csr.set(csrStr);
                ecrReq.certType.set(et);
                ecrReq.clientType.set(CLIENT_TYPE);
                RegTokenInfo regTokenInfo = RegTokenInfo.load(context);
                String regToken = regTokenInfo.regToken.get();
                // The FCM registration token is attached only when non-empty.
                if (!TextUtil.isEmpty(regToken)) {
                    ecrReq.fcmToken.set(regToken);
                }
                final CSREnrollmentCloakCertResponse ecrResp = new CSREnrollmentCloakCertResponse();
                ApiManager.getInstance(getContext()).getClient().getResponse(ecrReq, ecrResp);
                // On failure nothing is stored, so any previous CSR settings stay as they were.
                if (!ecrResp.isOk()) {
                    Log.e(LogUtil.getTag(), "Failed to enroll cloak cert " + ecrResp.getServiceError());
                    return LocalError.CLIENT_CSR_CERT_ERROR;
                } else {
                    String certId = ecrResp.certId.get();

                    output.certId.set(certId);
                    Log.d(LogUtil.getTag(), "Enroll CSR success. user " + user + " cert id " + certId);

                    // The new record replaces the stored CSR. Its private key and cert id are what
                    // CACertProcessor reads to register the issued certificate, and the PENDING
                    // status makes later unforced calls return CLIENT_CSR_CERT_PENDING.
                    csrInfo = new CSRInfo();
                    csrInfo.account.set(account);
                    csrInfo.email.set(user);
                    csrInfo.csr.set(csrStr);
                    csrInfo.privData.set(privDataStr);
                    csrInfo.certId.set(certId);
                    csrInfo.ts.set(new Date());
                    csrInfo.status.set(ApprovalStatus.PENDING.toString());
                    SettingsManager.setCSR(getContext(), csrInfo);

                    return ServiceError.OK;
                }
            }
            return e.getServiceError();
        }

        // Reached only when the user's certificate was found and enrollment was not forced.
        return ServiceError.OK;
    }

}
