/*
 * Lists license solicitations whose approver is the current user and lets the user accept or
 * reject one. onCreateLoader builds a SQL selection, optionally narrowed by a "query" prefix, and
 * IncomingSolicitationLoader runs it. showSolicitationDialog sends the chosen answer through
 * SEND_LICENSE_REPLY. Refresh requests carry the stored user as approver. The loader id and
 * context menu group id are supplied to the base class through getLoaderId and
 * getContextMenuGroupId.
 */
package com.ralvadex.cloak.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.SendLicenseReplyInput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;

import java.util.ArrayList;
import java.util.List;

public class IncomingSolicitationFragment extends SolicitationFragment {

    public static final int LOADER_ID = 101;
    private static final int CONTEXT_MENU_GROUP_ID = 200;

    public static IncomingSolicitationFragment newInstance() {
        IncomingSolicitationFragment fragment = new IncomingSolicitationFragment();
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getActivity().getString(R.string.no_requests_received));
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LogUtil.getTag(), "Creating loader for incoming solicitations");
        //query to return only non-hidden solicitations for the current approver
        String selection = "";
        List<String> selectionArgs = new ArrayList<>();

        // Rows with hidden NULL count as visible. The second argument is DbModel's stored form of
        // true, so only rows explicitly marked hidden are excluded.
        selection += "approver =  ? AND (hidden IS NULL OR hidden != ? )";
        selectionArgs.add(mUser);
        selectionArgs.add(String.valueOf(DbModel.getMappedValue(true)));

        if (args != null && args.containsKey("query")) {
            // Prefix match on both columns; for example, the query "ann" gives the arguments
            // "ann%" and "ann%". A % or _ typed in the query acts as a LIKE wildcard.
            selection += " AND (solicitor LIKE ? OR resource_name LIKE ?)" ;
            selectionArgs.add(args.getString("query")+"%");
            selectionArgs.add(args.getString("query")+"%");
        }



        // The argument list is copied into the array form that CursorLoader takes.
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsArray);
        return new IncomingSolicitationLoader(getActivity(), selection, selectionArgsArray);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll listener is set before the first load.
        getListView().setOnScrollListener(new EndlessScrollListener());
        loadData(true);
    }

    @Override protected void showSolicitationDialog(LicenseSolicitation msg) {
        Log.d(LogUtil.getTag(), "In showSolicitationDialog of IncomingSolicitationFragment activity "+getActivity());
        // The id and prompt are captured before the dialog is built, so both button handlers use
        // the same values.
        final String solicitationId = msg.solicitationId.get();
        // An absent solicitor or resource name fills the prompt with an empty string.
        final String promptMsg = this.getString(R.string.license_request_prompt, msg.solicitor.orElse(""), msg.resourceName.orElse(""));
        Bundle args = new Bundle();
        args.putParcelable(CloakConstants.EX_MSG, msg);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.access).setMessage(promptMsg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int arg1) {
                        Log.d(LogUtil.getTag(),
                                "In onClick of showSolicitationDialog approved activity "+getActivity());
                        if (msg == null) {
                            Log.w(LogUtil.getTag(), "Error, no solicitation in args.");
                            return;
                        }

                        SendLicenseReplyInput input = new SendLicenseReplyInput();
                        Log.w(LogUtil.getTag(), "SolicitationId: "+solicitationId);
                        input.solicitationId.set(solicitationId);
                        // The Yes button sends an ACCEPTED reply for this solicitation id.
                        input.result.set(LicenseResult.ACCEPTED);
                        BaseOperations.SEND_LICENSE_REPLY.start(getContext(), input);
                    }
                }).setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int arg1) {
                Log.d(LogUtil.getTag(), "In onClick of showSolicitationDialog rejected activity "+getActivity());
                if (msg == null) {
                    Log.w(LogUtil.getTag(), "Error, no solicitation in args.");
                    return;
                }
                SendLicenseReplyInput input = new SendLicenseReplyInput();
                Log.w(LogUtil.getTag(), "SolicitationId: "+solicitationId);
                input.solicitationId.set(solicitationId);
                // The No button sends a REJECTED reply with the same id.
                input.result.set(LicenseResult.REJECTED);
                BaseOperations.SEND_LICENSE_REPLY.start(getContext(), input);
            }
        }).setNeutralButton(R.string.cancel, null).show();
    }

    @Override protected RefreshLicenseInput getRefreshRequest() {
        UserCredential uses = UserCredential.load(getContext());
        // Starts from the base request and adds the stored user as approver, matching the approver
        // filter in onCreateLoader.
        RefreshLicenseInput r = super.getRefreshRequest();
        r.approver.set(uses.user.get());
        return r;
    }

    @Override public int getContextMenuGroupId() {
        return CONTEXT_MENU_GROUP_ID;
    }

    @Override public int getLoaderId() {
        return LOADER_ID;
    }


}
