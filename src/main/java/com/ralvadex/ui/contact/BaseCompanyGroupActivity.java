/*
 * Shows the account's company groups in a swipe-to-refresh list that can be searched by name. Two
 * paths run side by side. One starts the LOAD_COMPANY_GROUPS operation, and its response handler
 * then starts LOAD_GROUP_MEMBERS. The other is a CursorLoader over Group.URI whose cursors are
 * swapped into the adapter a subclass supplies. The account read in onCreate gates both paths, and
 * onStart and onResume, which run after onCreate, read it. Typing in the search box restarts the
 * same loader with a name prefix, while refresh and onStart rerun only the service operation.
 */
package com.ralvadex.ui.contact;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvadex.common.R;
import com.ralvadex.db.tables.Group;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.LoadCompanyGroupsInput;
import com.ralvadex.service.model.LoadCompanyGroupsOutput;
import com.ralvadex.service.model.LoadGroupMembersInput;
import com.ralvadex.service.model.LoadGroupMembersOutput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;

import java.util.ArrayList;
import java.util.List;

public class BaseCompanyGroupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This single loader id is used by every LoaderCallbacks method; any other id throws
     * UnsupportedOperationException.
     */
    private static final int COMPANY_GROUP_LOADER = 0;

    // adapter
    private BaseCompanyGroupAdapter mCompanyGroupAdapter;

    // ui
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The account comes from the stored credential and is read once, in onCreate. If it is empty
     * or the literal "default", the service load is skipped; if it is empty, the loader and search
     * are also skipped.
     */
    private String account;

    /**
     * Call this before onCreate reaches setupViews, because the RecyclerView gets whatever this
     * field holds at that moment. A later call changes only what the loader callbacks and search
     * use, not the list's own adapter.
     */
    public void setCompanyGroupAdapter(BaseCompanyGroupAdapter mCompanyGroupAdapter) {
        this.mCompanyGroupAdapter = mCompanyGroupAdapter;
    }

    /**
     * Android lifecycle, load views
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_groups);

        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupViews();
        // This must be set here, before onStart and onResume, which both read it.
        account = ApiManager.getInstance(this).getCredential().account.get();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LogUtil.getTag(), "In BaseCompanyGroupActivity onStart");
        // onStart runs each time the screen becomes visible, so returning to it requests the
        // groups from the service again.
        loadCompanyGroups();
    }

    private void loadCompanyGroups() {
        // Skips the request when the account is empty or equals "default".
        if((! TextUtil.isEmpty(account)) && (! account.equals("default"))) {
            Log.d(LogUtil.getTag(), "In BaseCompanyGroupActivity loadCompanyGroups Account: " + account);
            LoadCompanyGroupsInput input = new LoadCompanyGroupsInput();
            Log.d(LogUtil.getTag(), "In BaseCompanyGroupActivity loadCompanyGroups bf start");
            // The result arrives later in onCompanyGroupsLoaded, the ResponseHandler for
            // LoadCompanyGroupsOutput.
            BaseOperations.LOAD_COMPANY_GROUPS.start(this, input);
        }
    }

    private void loadCompanyGroupMembers() {
        Log.d(LogUtil.getTag(), "In BaseCompanyGroupActivity loadCompanyGroupMembers bf start");
        LoadGroupMembersInput input = new LoadGroupMembersInput();
        // There is no account check here. This method is reached only from onCompanyGroupsLoaded,
        // which follows an account-gated group load.
        BaseOperations.LOAD_GROUP_MEMBERS.start(this, input);
    }

    /**
     * Handle response for loaded company groups, then load their members
     */
    @ResponseHandler(LoadCompanyGroupsOutput.class)
    public void onCompanyGroupsLoaded(Intent intent, LoadCompanyGroupsOutput output) {
        Log.d(LogUtil.getTag(), "Has response from load company groups: " + output.toString());
        // Chains the member load to the group response, so the two operations run in sequence and
        // not in parallel.
        loadCompanyGroupMembers();
    }

    @ResponseHandler(LoadGroupMembersOutput.class)
    public void onCompanyGroupMembersLoaded(Intent intent, LoadGroupMembersOutput output) {
        Log.d(LogUtil.getTag(), "Has response from load company group members: " + output.toString());
    }

    /**
     * Initialize views
     */
    private void setupViews() {
        // recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.companyGroupList);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // Attaches the adapter set through setCompanyGroupAdapter; if none was set yet, the list
        // gets a null adapter.
        mRecyclerView.setAdapter(mCompanyGroupAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
    }

    void refreshItems() {
        Log.d(LogUtil.getTag(), "refresh, loading company group items");
        loadCompanyGroups();
        // The spinner is hidden right after the load starts, not when the response arrives.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.company_group, menu);

        MenuItem searchItem = menu.findItem(R.id.action_group_search);

        SearchView searchView = (SearchView) searchItem.getActionView();

        // Get the search text field
        EditText searchPlate = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchPlate.setTextColor(getResources().getColor(R.color.toolbarIconColor));
        searchPlate.setHintTextColor(getResources().getColor(R.color.toolbarIconColor));
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        // Kept in a final local so the anonymous listener below can use it.
        final LoaderManager loaderManager = LoaderManager.getInstance(BaseCompanyGroupActivity.this);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change restarts the loader with the new text and replaces the previous
                // query. For example, typing "Eng" reloads only names starting with "Eng". The
                // restart is skipped when there is no adapter to receive rows or no account.
                if (mCompanyGroupAdapter != null && ! TextUtil.isEmpty(account)) {
                    Bundle args = new Bundle();
                    args.putString("query", newText);
                    loaderManager.restartLoader(COMPANY_GROUP_LOADER, args, BaseCompanyGroupActivity.this);
                }
                // Returning false leaves SearchView free to apply its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The search item is consumed here with no further action; its SearchView action view
        // takes the input.
        if (item.getItemId() == R.id.action_group_search) {
            return true;
        }

        if (item.getItemId() == R.id.action_group_refresh) {
            refreshItems();
            return true;
        }

        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Android lifecycle, initialize the company group loader
     */
    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so a query set by an earlier
        // restartLoader stays in effect. A newly created loader gets null args and lists every
        // group whose group_type is "account".
        if (! TextUtil.isEmpty(account)) {
            LoaderManager.getInstance(this).initLoader(COMPANY_GROUP_LOADER, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, onQueryTextChange sees a null adapter and no longer restarts the loader.
        mCompanyGroupAdapter = null;
    }

    @Override
    public void onClick(BaseDialog dialog, int which) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Loader callbacks
     *
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case COMPANY_GROUP_LOADER:
                if((! TextUtil.isEmpty(account))) {
                    // Every query filters on group_type, and a search query adds a name prefix
                    // match.
                    String selection = "group_type = ?";
                    List<String> params = new ArrayList<>();
                    params.add("account");
                    if ((args != null) && args.containsKey("query")) {
                        // For the query "Eng", the selection becomes "group_type = ? AND name LIKE
                        // ?" with arguments ["account", "Eng%"]. An empty query yields "%", which
                        // matches every name.
                        selection += " AND name LIKE ?";
                        params.add(args.getString("query") + "%");
                    }
                    // Converts the collected arguments into the array CursorLoader takes; their
                    // order matches the ? placeholders in selection.
                    String[] strArray = new String[params.size()];
                    params.toArray(strArray);
                    return new CursorLoader(this, Group.URI, null, selection, strArray, null);
                }
                // Execution leaves the switch only when the account is empty, which leads to the
                // null return below.
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + id);
        }

        Log.d(LogUtil.getTag(), "In BaseCompanyGroupActivity onCreateLoader. Account not set.");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case COMPANY_GROUP_LOADER:
                // Gives the adapter the freshly queried rows after each initial load, restart or
                // content change.
                mCompanyGroupAdapter.swapCursor(data);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case COMPANY_GROUP_LOADER:
                // Clears the adapter's reference, because the loader's old cursor is about to
                // become invalid.
                mCompanyGroupAdapter.swapCursor(null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

}
