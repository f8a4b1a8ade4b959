/*
 * Lists the license solicitations that the current user has sent, using the shared
 * SolicitationFragment list and refresh machinery. The cursor comes from
 * OutgoingSolicitationLoader with a where clause limited to the user's own requests that are not
 * hidden, optionally filtered by a search prefix. Tapping an entry only shows a pending-approval
 * toast. Refresh requests are tagged with the stored user as solicitor. The loader id and
 * context-menu group id are given to the base class through its getters.
 */
package com.ralvadex.cloak.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.ArrayList;
import java.util.List;

public class OutgoingSolicitationFragment extends SolicitationFragment {

    public static final int LOADER_ID = 102;
    private static final int CONTEXT_MENU_GROUP_ID = 300;

    public static OutgoingSolicitationFragment newInstance() {
        OutgoingSolicitationFragment f = new OutgoingSolicitationFragment();
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getActivity().getString(R.string.no_sent_requests));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.d(LogUtil.getTag(), "Creating loader for outgoing solicitations");

        List<String> arguments = new ArrayList<>();
        String clause = "";
        // Rows where hidden is NULL are listed explicitly, because in SQL "hidden != ?" is never
        // true for NULL.
        clause = clause + "solicitor =  ?" + " AND " + "(hidden IS NULL OR hidden != ? )";
        arguments.add(mUser);
        arguments.add(String.valueOf(DbModel.getMappedValue(true)));
        // An optional search term matches as a prefix of the approver or the resource name. For
        // example, "ann" becomes "ann%".
        if (args != null && args.containsKey("query")) {
            clause = clause + " AND (approver LIKE ? OR resource_name LIKE ?)";
            arguments.add(args.getString("query") + "%");
            arguments.add(args.getString("query") + "%");
        }
        // Arguments were added in the same order as the ? placeholders, which the query needs to
        // bind them correctly.
        String[] selectionArgs = new String[arguments.size()];
        arguments.toArray(selectionArgs);
        return new OutgoingSolicitationLoader(getActivity(), clause , selectionArgs);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        getListView().setOnScrollListener(new EndlessScrollListener());
        loadData(false);
    }

    @Override
    protected void showSolicitationDialog(LicenseSolicitation msg) {
        Dialogs.showToast(getActivity(), R.string.request_pending_approval);
    }

    @Override
    protected RefreshLicenseInput getRefreshRequest() {
        UserCredential creds = UserCredential.load(getContext());
        // The base request is extended with the logged-in user as solicitor, read from the stored
        // credentials.
        RefreshLicenseInput req = super.getRefreshRequest();
        req.solicitor.set(creds.user.get());
        return req;
    }

    @Override
    public int getContextMenuGroupId() {
        return CONTEXT_MENU_GROUP_ID;
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }
}
