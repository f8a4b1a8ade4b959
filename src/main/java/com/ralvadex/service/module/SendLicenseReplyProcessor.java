/*
 * Answers a stored license solicitation on behalf of the current user. doWork loads the
 * solicitation and the requested result; on acceptance, createLicense re-wraps the solicited
 * license for the solicitor. doWork then posts the reply, reports service usage and saves a
 * LicenseReply record. createLicense first unlocks the license with the current user's
 * certificate, which gives either raw bytes or a certificate depending on certificate type. It
 * then locks that secret again for the solicitor's certificate. A rejection skips createLicense
 * and sends a null license.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CryptoKey;
import com.ralvadex.crypto.License;
import com.ralvadex.crypto.LicenseHelper;
import com.ralvadex.db.query.LicenseSolicitations;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.SendLicenseReplyInput;
import com.ralvadex.service.model.SendLicenseReplyOutput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.license.reply.CreateLicenseReplyRequest;
import com.ralvadex.ws.client.model.license.reply.CreateLicenseReplyResponse;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;

import java.util.Date;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class SendLicenseReplyProcessor extends ServiceProcessor {

    public SendLicenseReplyProcessor(BaseService context) {
        super(context, SendLicenseReplyInput.class, SendLicenseReplyOutput.class);
    }

    @Override
    protected boolean sessionRequired() {
        return true;
    }

    @Override
    public ServiceError doWork(Intent intent, Model in, Model out) throws Exception {
        SendLicenseReplyInput input = (SendLicenseReplyInput) in;
        SendLicenseReplyOutput output = (SendLicenseReplyOutput) out;

        String approver = getCurrentUser();

        // A missing solicitation, solicitor or result each ends the call by throwing the matching
        // ServiceError through exceptionSupplier, before any request is made.
        Optional<LicenseSolicitation> opSol = LicenseSolicitations.find(getContext(), input.solicitationId.orElse(""));
        LicenseSolicitation sol = opSol.orElseThrow(exceptionSupplier(ServiceError.INVALID_SOLICITATION_ID));
        Log.d(LogUtil.getTag(), "sol:" + JsonUtil.toJsonString(sol));
        String solicitor = sol.solicitor.orElseThrow(exceptionSupplier(ServiceError.INVALID_SOLICITOR));

        LicenseResult result = input.result.orElseThrow(exceptionSupplier(ServiceError.INVALID_REPLY));
        // Any result other than ACCEPTED is sent with a null license and recorded the same way.
        boolean accept = result.equals(LicenseResult.ACCEPTED);

        LicenseInfo replyLicense = null;
        License newLicense = null;
        // The solicitation's license JSON must parse into a LicenseInfo that holds a License.
        // Otherwise INVALID_LICENSE is returned before anything is sent or stored.
        if (accept) {
            String licenseStr = sol.license.get();
            Log.d(LogUtil.getTag(), "sol.license: " + licenseStr);
            LicenseInfo license = JsonUtil.fromJson(LicenseInfo.class, licenseStr);
            if (license == null) {
                Log.w(LogUtil.getTag(), "Solicitation doesn't contain a valid license info object.");
                return ServiceError.INVALID_LICENSE;
            }

            License lic = license.data.get();
            Log.d(LogUtil.getTag(),"license data obj: " + JsonUtil.toJsonString(lic));
            Log.d(LogUtil.getTag(),"solicitor: " + solicitor);
            if (lic == null) {
                Log.w(LogUtil.getTag(), "License info doesn't contain a valid license object.");
                return ServiceError.INVALID_LICENSE;
            }

            newLicense = createLicense(lic, solicitor);

            Log.d(LogUtil.getTag(),"newLicense obj: " + JsonUtil.toJsonString(newLicense));

            replyLicense = new LicenseInfo().withLicense(newLicense);

            Log.d(LogUtil.getTag(), "replyLicense obj: " + JsonUtil.toJsonString(replyLicense));
        }

        CreateLicenseReplyRequest req = new CreateLicenseReplyRequest(getContext());
        req.solicitationId.set(input.solicitationId);
        req.result.set(result);
        Log.d(LogUtil.getTag(), "req result: " + req.result);
        req.license.set(replyLicense);

        CreateLicenseReplyResponse reply = new CreateLicenseReplyResponse();
        // getResponseOrThrow throws on a server error. So usage reporting and the local
        // LicenseReply row happen only after the server accepted the reply.
        ApiClient.instance(getContext()).getResponseOrThrow(req, reply);

        // Reporting service usage
        ClkManager.postSvcUsage(this, SvcUsageType.SOL_APPROVAL, sol.resourceId.get(), sol.resourceName.get(),
                null, null);

        // Create and insert the LicenseReply entry
        LicenseReply licRep = new LicenseReply();
        // The record keeps the server-issued reply id and license id, the resource details copied
        // from the solicitation, and the current user as approver. The license JSON is null for
        // rejections.
        licRep.replyId.set(reply.replyId);
        licRep.result.set(result);
        licRep.solicitationId.set(input.solicitationId);
        licRep.resourceType.set(sol.resourceType);
        licRep.resourceId.set(sol.resourceId);
        licRep.resourceName.set(sol.resourceName);
        licRep.solicitor.set(sol.solicitor);
        licRep.approver.set(approver);
        licRep.license.set(replyLicense != null ? JsonUtil.toJsonString(replyLicense) : null);
        licRep.accessRights.set(sol.accessRights);
        licRep.sentAt.set(new Date());
        licRep.licenseId.set(reply.licenseId);

        QueryHelper.save(getContext(), licRep);

        return ServiceError.OK;
    }

    /**
     * Only licenses whose creator and recipient usernames both equal the current user pass;
     * anything else throws INVALID_LICENSE. The recipient cert id must be a valid UUID, and that
     * certificate must be found for the current user, or INVALID_CERTIFICATE is thrown.
     */
    private License createLicense(License lic, String recipient) {
        String creator = getCurrentUser();
        Log.d(LogUtil.getTag(), "In createLicense for: " + recipient + " by " + creator);

        if (!TextUtil.equal(creator, lic.getRecipientUsername()) ||
                !TextUtil.equal(lic.getCreatorUsername(), lic.getRecipientUsername())) {
            Log.w(LogUtil.getTag(), "License recipient is not the same as creator or is not current user. Recipient "
                    + lic.getRecipientUsername() + " Creator " + lic.getCreatorUsername() +" user "+creator );
            throw new ServiceException(ServiceError.INVALID_LICENSE);
        }

        // Obtain my own cert.
        String myCertId = lic.getRecipient();
        if (!TextUtil.isValidUuid(myCertId)) {
            Log.w(LogUtil.getTag(), "License contains an invalid recipient cert id: " + myCertId);
            throw new ServiceException(ServiceError.INVALID_LICENSE);
        }
        Certificate myCert = Optional.ofNullable(ClkCertHelper.getCert(getContext(), creator, myCertId))
                .orElseThrow(exceptionSupplier(ServiceError.INVALID_CERTIFICATE));

        // Creator public certificate
        Certificate creatorCert = ClkCertHelper.getCert(getContext(), lic.getCreatorUsername(), lic.getCreator());

        // Recipient certificate to wrap the license with
        Certificate rcptCert = Optional.ofNullable(ClkCertHelper.getCert(getContext(), recipient))
                .orElseThrow(exceptionSupplier(ServiceError.CERTIFICATE_NOT_FOUND));

        byte[] lpwd = null;
        Certificate lcert = null;

        try {
            LicenseHelper lh = new LicenseHelper()
                    .withCertificate(myCert)
                    .withCreatorCert(creatorCert)
                    .withCreator(lic.getCreator())
                    .withCreatorUsername(lic.getCreatorUsername())
                    .withData(lic.getData())
                    .withRecipient(lic.getRecipient())
                    .withRecipientUsername(lic.getRecipientUsername())
                    .withResourceId(lic.getResourceId())
                    .withResourceName(lic.getResourceName())
                    .withLicense(lic);
            // RSA and X509 certificates unlock to raw bytes in lpwd. Other types unlock to a
            // Certificate in lcert, using the certificate's own passphrase. Any failure becomes
            // CLIENT_DECRYPTION_ERROR.
            if (myCert.getCertType() == CertType.RSA || myCert.getCertType() == CertType.X509) {
                lpwd = lh.unlock();
            } else {
                lcert = lh.withPassphrase(myCert.getPassphrase()).unlockAs(Certificate.class);
            }
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to decrypt license: ", e);
            throw new ServiceException(LocalError.CLIENT_DECRYPTION_ERROR);
        }

        Log.d(LogUtil.getTag(), "before calling license helper: "+ lic.isSigned() + " signature: "+ lic.getSignature());

        // reencrypt to recipients public key
        try {
            // The new license names the current user as creator username and the solicitor and
            // their certificate as recipient. It keeps the original creator cert id, creator
            // certificate, resource id and resource name.
            LicenseHelper lh = new LicenseHelper()
                    .withCreatorUsername(creator)
                    .withCreator(lic.getCreator())
                    .withCreatorCert(creatorCert)
                    .withResourceName(lic.getResourceName())
                    .withResourceId(lic.getResourceId())
                    .withRecipientUsername(recipient)
                    .withRecipient(rcptCert.getId())
                    .withCertificate(rcptCert);

            // lpwd is filled only for RSA/X509 and lcert only for the other types. When rcptCert is
            // of the other family, the missing form is made from the one that was unlocked: the doc
            // key bytes or a symmetric doc cert holding them, as ClkManager builds them.
            if (rcptCert.getCertType() == CertType.RSA || rcptCert.getCertType() == CertType.X509) {
                    lh.withData(lpwd != null ? lpwd : lcert.getKey().getSymmetricKey().getEncoded());
            } else {
                // The certificate built from lpwd gets a random UUID as its id.
                if (lcert == null) {
                    CryptoKey docKey = new CryptoKey(getContext());
                    docKey.setSymmetricKey(new SecretKeySpec(lpwd, "AES"));
                    lcert = new Certificate(UUID.randomUUID().toString());
                    lcert.setCertType(CertType.SYMMETRIC);
                    lcert.setKey(docKey);
                }
                lh = lh.withPassphrase(creatorCert.getPassphrase());
                lh.withData(JsonUtil.toJson(lcert));
            }

            // Any failure while building or locking the new license is reported as
            // CLIENT_ENCRYPTION_ERROR.
            License lic1 = lh.lock();
            Log.d(LogUtil.getTag(), "lockedLic" + JsonUtil.toJsonString(lic1));
            Log.d(LogUtil.getTag(), "after locked by license helper: "+ lic1.isSigned() + " signature: "+lic1.getSignature());
            return lic1;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to encrypt license: ", e);
            throw new ServiceException(LocalError.CLIENT_ENCRYPTION_ERROR);
        }
    }
}
