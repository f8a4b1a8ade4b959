/*
 * Shows a searchable, pull-to-refresh list of the users that belong to the current account.
 * onCreate builds the views and reads the account from the API credentials. Each onStart and each
 * refresh starts the LOAD_COMPANY_USERS operation, unless the account is empty or equals
 * "default". onResume starts a single cursor loader over the User table, filtered by that account,
 * and the loader's cursors are swapped into the adapter. Text typed in the action-bar search view
 * restarts that loader with a "query" extra, which narrows the rows by a name or email prefix.
 */
package com.ralvadex.ui.contact;

import android.app.SearchManager;
import android.content.Context;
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
import com.ralvadex.db.tables.User;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.LoadCompanyUsersInput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;

import java.util.ArrayList;
import java.util.List;

/**
  * Lists the company users of the current account
  */
public class BaseCompanyUserActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only loader id used; every callback throws for any other id.
     */
    private static final int COMPANY_USER_LOADER = 0;

    /** This is the Adapter being used to display the list's data. */
    private BaseCompanyUserAdapter mCompanyUserAdapter;
    /**
     * Read once in onCreate; gates both the load operation and the loader query.
     */
    private String account;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;

    /**
     * The adapter is attached to the RecyclerView only in setupViews, so it must be set before
     * onCreate runs for the list to show it.
     */
    public void setCompanyUserAdapter(BaseCompanyUserAdapter adapter)
    {
        mCompanyUserAdapter = adapter;
    }

    public BaseCompanyUserAdapter getCompanyUserAdapter() { return mCompanyUserAdapter; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_company_users);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        // Assigned after setupViews, which does not use it; onStart and onResume run after
        // onCreate, so they see this value.
        account = ApiManager.getInstance(this).getCredential().account.get();

    }

    protected void onStart ()
    {
        super.onStart();
        // Runs on every start, including returning to the activity, so the operation is started
        // again each time the screen becomes visible.
        loadCompanyUsers();
    }

    private void loadCompanyUsers ()
    {
        //get company users
        if (!TextUtil.isEmpty(account) && !account.equals("default")) {
            // The input is created empty; nothing here passes the account to the operation.
            LoadCompanyUsersInput op_input = new LoadCompanyUsersInput();
            BaseOperations.LOAD_COMPANY_USERS.start(this, op_input);
        }
    }

    private void setupViews() {

        mRecyclerView = findViewById(R.id.companyUserList);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        // Attaches whatever adapter is set at this moment, which is null if none was supplied yet.
        mRecyclerView.setAdapter(mCompanyUserAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                refreshItems ();
            }
        });

    }

    /**
     * The spinner is hidden right after the operation is started, without waiting for any result;
     * rows change only when the loader delivers a new cursor.
     */
    void refreshItems () {

                Log.d(LogUtil.getTag (),"refresh, loading company user items");
                // Load items
                loadCompanyUsers();

                // Load complete
                mSwipeRefreshLayout.setRefreshing(false); // this dismiss the progress circle
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.company_user, menu);

        // The SearchView is the action view of the menu's search item.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_user_search).getActionView();

        // The inner text field is looked up through its appcompat id so that its text and hint
        // colours can be changed.
        EditText searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);

        searchText.setTextColor(getResources().getColor(R.color.toolbarIconColor));

        searchText.setHintTextColor(getResources().getColor(R.color.toolbarIconColor));

        // Requests a keyboard suited to email addresses, since queries match email as well as
        // name.
        searchView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        final LoaderManager lm = LoaderManager.getInstance(this);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke restarts the loader with the new text; for example, "jo" yields
                // selection args [account, "jo%", "jo%"]. An empty string still sets the key,
                // giving "%", which matches any non-null name or email.
                if (mCompanyUserAdapter != null && !TextUtil.isEmpty(account)) {
                    Bundle queryExtra = new Bundle();
                    queryExtra.putString("query", newText);
                    lm.restartLoader(COMPANY_USER_LOADER, queryExtra, BaseCompanyUserActivity.this);
                }
                return false;
            }
        });

         return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumed here because the action view handles the search itself.
        if (item.getItemId() == R.id.action_user_search) {
            return true;
        }
        else if (item.getItemId() == R.id.action_user_refresh) {
            refreshItems ();
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            finish ();
            return true;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // initLoader reuses an existing loader with its last arguments, so a previous search stays
        // applied; only a new loader starts without a query.
        if (!TextUtil.isEmpty(account))
            LoaderManager.getInstance(this).initLoader(COMPANY_USER_LOADER, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The search listener checks for null before it restarts the loader.
        mCompanyUserAdapter = null;
    }

    @Override
    public void onClick (BaseDialog dialog, int which) {
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Loader Methods. A single loader queries the users of the current account
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // Builds the selection and args in step, so each ? has one matching value.
        switch (id) {
            case COMPANY_USER_LOADER:
                if(!TextUtil.isEmpty(account)) {
                    String selection = "account = ?";
                    List<String> args = new ArrayList<>();
                    args.add(account);

                    // The OR is wrapped in parentheses so that it cannot escape the account
                    // filter; e.g. account "acme" and query "an" give "account = ? AND (name LIKE
                    // ? OR email LIKE ?)" with ["acme","an%","an%"].
                    if (bundle != null && bundle.containsKey("query")) {
                        // the search must stay limited to the current account
                        selection += " AND (name LIKE ? OR email LIKE ?)";
                        args.add(bundle.getString("query") + "%");
                        args.add(bundle.getString("query") + "%");
                    }

                    // The array is sized to the list, so toArray fills it rather than allocating a
                    // new one.
                    String[] selectionArgs = new String[args.size()];
                    args.toArray(selectionArgs);
                    return new CursorLoader(this, User.URI, null, selection, selectionArgs, null);
                }
                else
                    Log.d(LogUtil.getTag (),"In BaseCompanyUserActivity onCreateLoader. Account not set.");
                    // Reached only when the account is empty, because the if branch returns.
                    return null;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {

        switch (loader.getId())
        {
            case COMPANY_USER_LOADER:
                // The loader owns this cursor; the adapter only displays it.
                mCompanyUserAdapter.swapCursor(cursor);
                break;

            default:

                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId())
        {
            case COMPANY_USER_LOADER:

                // Drops the adapter's reference before the loader closes the old cursor.
                mCompanyUserAdapter.swapCursor(null);

                break;
            default:
                // An invalid id was passed in
                throw new UnsupportedOperationException("Unknown loader id: " + loader.getId());
        }
    }
}
