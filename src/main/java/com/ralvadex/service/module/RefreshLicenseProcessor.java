/*
 * Refreshes the locally stored license solicitations and license replies from the server through
 * paged queries, and input flags can skip either one. doWork runs the solicitation query and then
 * the reply query, and it inspects neither result until both have run. Each query calls
 * QueryClient.listAll with a query name, and the same name keys the cache version that its page
 * handler stores. A page handler merges each server record into the existing row with the same id,
 * or into a new row, and saves the page. It writes the returned version only once the last page
 * arrives. Reply pages also parse an embedded license JSON and upsert the matching LicenseEntity
 * rows.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.License;
import com.ralvadex.db.query.CacheVersions;
import com.ralvadex.db.query.LicenseReplies;
import com.ralvadex.db.query.LicenseSolicitations;
import com.ralvadex.db.query.Licenses;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.LicenseEntity;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.QueryClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.license.reply.LicenseReplyInfo;
import com.ralvadex.ws.client.model.license.reply.QueryLicenseReplyRequest;
import com.ralvadex.ws.client.model.license.reply.QueryLicenseReplyResponse;
import com.ralvadex.ws.client.model.license.solicitation.LicenseSolicitationInfo;
import com.ralvadex.ws.client.model.license.solicitation.QueryLicenseSolicitationRequest;
import com.ralvadex.ws.client.model.license.solicitation.QueryLicenseSolicitationResponse;

import java.util.ArrayList;
import java.util.List;

public class RefreshLicenseProcessor extends ServiceProcessor {
    /**
     * Each name identifies one paged query to QueryClient.listAll and also keys that query's
     * stored version in CacheVersions.
     */
    private static final String SOLICITATION_QUERY_NAME = "query_license_solicitations";
    private static final String REPLY_QUERY_NAME = "query_license_replies";


    public RefreshLicenseProcessor(BaseService context) {
        super(context, RefreshLicenseInput.class, RefreshLicenseOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model inputModel, Model outputModel) throws Exception {
        RefreshLicenseInput req = (RefreshLicenseInput) inputModel;

        // The reply query below runs even when this one fails, so one failed refresh never blocks
        // the other.
        ServiceError errorCode = querySolicitations(req);

        ServiceError errorCode2 = queryReplies(req);

        // Server errors are mapped to local codes. When both queries fail, only the solicitations
        // error is returned.
        if (errorCode != ServiceError.OK) {
            return LocalError.CLIENT_QUERY_SOLICITATIONS_ERROR;
        } else if (errorCode2 != ServiceError.OK) {
            return LocalError.CLIENT_QUERY_REPLIES_ERROR;
        }
        return ServiceError.OK;
    }


    @Override
    protected boolean sessionRequired() {
        return true;
    }

    /**
     * Returns OK without any server call when the reply flag is off. Otherwise it returns whatever
     * QueryClient.listAll reports for the whole paged run.
     */
    private ServiceError queryReplies(RefreshLicenseInput req) {
        if (!req.queryLicenseReplies.isTrue()) {
            return ServiceError.OK;
        }
        if (req.forced.isTrue()) {
            // To retrieve all replies from server, set cache version to -1.
            CacheVersions.setCacheVersion(getContext(), REPLY_QUERY_NAME, -1);
        }

        // The approver and solicitor filters are copied unchanged from the input, so the server
        // applies the same filters to every page.
        QueryLicenseReplyRequest queryReq = new QueryLicenseReplyRequest(getContext());
        queryReq.approver.set(req.approver);
        queryReq.solicitor.set(req.solicitor);

        return QueryClient.listAll(
                getContext(),
                REPLY_QUERY_NAME,
                queryReq,
                new QueryClient.CursorFactory<LicenseReplyInfo>() {
                    @Override
                    public String get(LicenseReplyInfo value) {
                        // The paging cursor is the reply id of a value, or null when that value
                        // has no id.
                        return value.replyId.orElse(null);
                    }
                },
                new QueryClient.QueryResponseFactory<LicenseReplyInfo>() {
                    @Override
                    public QueryResponse<LicenseReplyInfo> get() {
                        // A new empty response object is supplied for each page request.
                        return new QueryLicenseReplyResponse();
                    }
                },
                new QueryClient.QueryDataHandler<LicenseReplyInfo>() {
                    @Override
                    public void handle(List<LicenseReplyInfo> data, Long version, boolean hasMore) {

                        List<LicenseReply> licenseReplies = new ArrayList<>(data.size());
                        List<LicenseEntity> licenseEntities = new ArrayList<>(data.size());
                        for (LicenseReplyInfo info : data) {
                            // A stored reply with the same id is updated in place. Otherwise a new
                            // LicenseReply row is created, so repeated pages never duplicate a
                            // reply.
                            LicenseReply licenseReply = LicenseReplies.find(getContext(), info.replyId.asString())
                                    .orElse(new LicenseReply());

                            Log.d(LogUtil.getTag(), "License Reply Info: " + JsonUtil.toJsonString(info));
                            Log.d(LogUtil.getTag(), "License Reply: " + JsonUtil.toJsonString(licenseReply));
                            // The user id from the stored credential is passed to withInfo for
                            // every reply.
                            UserCredential credential = UserCredential.load(getContext());
                            // The reply is queued before the license checks, so a reply without
                            // any license is still saved.
                            licenseReplies.add(licenseReply.withInfo(info, credential.user.get()));



                            // Replies with no license JSON string add nothing to licenseEntities.
                            if(info == null || info.license == null || TextUtil.isEmpty(info.license.get())){
                                continue;
                            }

                            // The license field holds LicenseInfo as JSON. An unparsable or empty
                            // result skips only the license part.
                            LicenseInfo licenseInfo = JsonUtil.fromJson(LicenseInfo.class, info.license.get());

                            if(licenseInfo == null){
                                Log.w(LogUtil.getTag(), "Reply info doesn't contain license info.");
                                continue;
                            }
                            // The reply's own licenseId overrides whatever id the embedded JSON
                            // carried.
                            licenseInfo.licenseId.set(info.licenseId);
                            if(info != null && !TextUtil.isEmpty(info.license.get())) {
                                Log.d(LogUtil.getTag(), "Has license info: " + JsonUtil.toJsonString(licenseInfo));
                                License license = licenseInfo.data.get();
                                if (license != null) {
                                    // The license takes its id from that overridden licenseId, and
                                    // Licenses.find then matches existing rows by this id.
                                    license.setId(licenseInfo.licenseId.toString());
                                    Log.d(LogUtil.getTag(), "Has license: " + JsonUtil.toJsonString(license));
                                    LicenseEntity entity = Licenses.find(getContext(), license.getId())
                                            .orElse(new LicenseEntity());

                                    // An existing LicenseEntity is updated with the new license.
                                    // Otherwise a fresh entity is filled in.
                                    entity = entity.withLicense(license);
                                    Log.d(LogUtil.getTag(), "LicenseEntity licenseId: " + entity.licenseId);
                                    Log.d(LogUtil.getTag(), "LicenseInfo licenseId: " + licenseInfo.licenseId);
                                    Log.d(LogUtil.getTag(), "License licenseId: " + license.getId());

                                    licenseEntities.add(entity);
                                } else {
                                    Log.w(LogUtil.getTag(), "License info doesn't contain license.");
                                }
                            }else{
                                Log.w(LogUtil.getTag(), "Reply info doesn't contain license info.");
                            }
                        }
                        Log.d(LogUtil.getTag(), "bf save replies size " + licenseReplies.size());
                        // Replies are saved before licenses, and both are saved once per page
                        // rather than once per item.
                        int rCount = QueryHelper.save(getContext(), licenseReplies);
                        Log.d(LogUtil.getTag(), "af save replies savedCount " + rCount );
                        QueryHelper.save(getContext(), licenseEntities);
                        // The version is written only after the last page, and a null version is
                        // stored as 0. For example, with three pages whose hasMore values are
                        // true, true and false, only the third call writes the version, so a
                        // failure on page two leaves the stored version unchanged.
                        if (!hasMore) {
                            CacheVersions.setCacheVersion(getContext(), REPLY_QUERY_NAME,
                                    Optional.ofNullable(version).orElse(0l));
                        }
                    }
                });
    }

    /**
     * Follows the same flow as queryReplies, but for solicitations, and it returns OK without a
     * server call when its flag is off.
     */
    private ServiceError querySolicitations(RefreshLicenseInput req) {
        if (!req.queryLicenseSolicitations.isTrue()) {
            return ServiceError.OK;
        }

        if (req.forced.isTrue()) {
            // To retrieve all solicitations from server, set cache version to -1.
            CacheVersions.setCacheVersion(getContext(), SOLICITATION_QUERY_NAME, -1);
        }

        QueryLicenseSolicitationRequest queryReq = new QueryLicenseSolicitationRequest(getContext());
        queryReq.approver.set(req.approver);
        queryReq.solicitor.set(req.solicitor);

        return QueryClient.listAll(
                getContext(),
                SOLICITATION_QUERY_NAME,
                queryReq,
                new QueryClient.CursorFactory<LicenseSolicitationInfo>() {
                    @Override
                    public String get(LicenseSolicitationInfo value) {
                        // The paging cursor is the solicitation id, or null when it is absent.
                        return value.solicitationId.orElse(null);
                    }
                },
                new QueryClient.QueryResponseFactory<LicenseSolicitationInfo>() {
                    @Override
                    public QueryResponse<LicenseSolicitationInfo> get() {
                        return new QueryLicenseSolicitationResponse();
                    }
                },
                new QueryClient.QueryDataHandler<LicenseSolicitationInfo>() {
                    @Override
                    public void handle(List<LicenseSolicitationInfo> data, Long version, boolean hasMore) {

                        List<LicenseSolicitation> licenseSolicitations = new ArrayList<>(data.size());
                        for (LicenseSolicitationInfo info : data) {
                            // Only solicitations not found locally are created here with unread
                            // set to true. Stored rows are reused as found.
                            LicenseSolicitation licenseSolicitation = LicenseSolicitations.find(getContext(), info.solicitationId.asString())
                                    .orElse(new LicenseSolicitation()
                                            .setUnread(true));

                            licenseSolicitations.add(licenseSolicitation.withInfo(info));
                        }
                        // One save call covers the whole page.
                        QueryHelper.save(getContext(), licenseSolicitations);
                        // The same last-page rule applies as for replies: a null version becomes
                        // 0, and no version is written until hasMore is false.
                        if (!hasMore) {
                            CacheVersions.setCacheVersion(getContext(), SOLICITATION_QUERY_NAME,
                                    Optional.ofNullable(version).orElse(0l));
                        }
                    }
                });
    }
}
