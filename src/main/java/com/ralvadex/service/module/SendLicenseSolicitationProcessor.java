/*
 * Asks the server to create a license solicitation for the license carried in the input, with the
 * license creator as approver, then records a service-usage entry and stores the solicitation
 * locally. Request fields are set first. The current user is read next, and the server is called
 * after that. The usage post and the local row both depend on resourceName and solicitationId from
 * the response, so both must come after the call. Any exception escapes to the base class
 * process(), which turns it into an error code. In that case nothing is posted or saved.
 */
package com.ralvadex.service.module;

import android.content.Intent;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.crypto.License;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.SendLicenseSolicitationInput;
import com.ralvadex.service.model.SendLicenseSolicitationOutput;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.license.solicitation.CreateLicenseSolicitationRequest;
import com.ralvadex.ws.client.model.license.solicitation.CreateLicenseSolicitationResponse;

import java.util.Date;

public class SendLicenseSolicitationProcessor
        extends ServiceProcessor {

    public SendLicenseSolicitationProcessor(BaseService context) {
        super(context, SendLicenseSolicitationInput.class, SendLicenseSolicitationOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model input, Model result) throws Exception {
        SendLicenseSolicitationInput in = (SendLicenseSolicitationInput) input;

        SendLicenseSolicitationOutput out = (SendLicenseSolicitationOutput) result;

        // Create license solicitation request
        License license = in.license.orElseThrow(exceptionSupplier(LocalError.CLIENT_EXCEPTION));
        // Built once and used twice: as the request's license object and, serialized to JSON, as
        // the license column of the saved row.
        LicenseInfo licenseInfo = new LicenseInfo(license);
        CreateLicenseSolicitationRequest request = new CreateLicenseSolicitationRequest(getContext());
        request.accessRights.set(in.accessRights.toString());
        // The solicitation is addressed to the user who created the license.
        request.approver.set(license.getCreatorUsername());
        request.license.set(licenseInfo);
        request.resourceId.set(license.getResourceId());
        request.resourceType.set(licenseInfo.resourceType);

        // Invoke server to create license solicitation
        CreateLicenseSolicitationResponse response = new CreateLicenseSolicitationResponse();
        // The user is read before the network call, so a missing credential aborts with
        // CLIENT_NO_CREDENTIAL before anything is sent.
        String solicitorUser = getCurrentUser();
        ApiClient.instance(getContext()).getResponseOrThrow(request, response);

        // Post service usage
        ClkManager.postSvcUsage(this, SvcUsageType.SOL_REQUEST, request.resourceId.get(), response.resourceName.get(), null, null);

        // Save solicitation
        LicenseSolicitation solicitation = new LicenseSolicitation();
        // Values are copied from the request and response objects, so the stored row matches
        // exactly what was sent and what the server returned.
        solicitation.accessRights.set(request.accessRights.asString());
        solicitation.approver.set(request.approver);
        solicitation.license.set(licenseInfo.toJsonString());
        solicitation.resourceId.set(request.resourceId);
        solicitation.resourceType.set(request.resourceType);
        solicitation.resourceName.set(response.resourceName);
        solicitation.solicitationId.set(response.solicitationId);
        // The solicitor is the user read before the call, not one loaded again after it.
        solicitation.solicitor.set(solicitorUser);
        solicitation.sentAt.set(new Date());
        QueryHelper.save(getContext(), solicitation);

        return ServiceError.OK;
    }

    @Override
    protected boolean sessionRequired() {
        // With this true, process() returns CLIENT_NO_SESSION without calling doWork when the
        // stored credential has no session.
        return true;
    }
}
