/*
 * Shows a swipe-to-refresh list of license solicitations, each with its reply if any, backed by a
 * cursor loader that subclasses build. When the activity is created it reads the current user,
 * installs a new adapter and starts or restarts the loader under the subclass's id. Typing in the
 * search view restarts the same loader with the text under "query". A forced refresh-license
 * request goes out on resume, on swipe and after a reply dialog, and onRefreshComplete stops the
 * spinner and updates the unread count. Tapping a row marks it read and opens either the reply
 * details or the subclass's solicitation dialog, and a long press offers deletion behind a
 * confirmation dialog.
 */
package com.ralvadex.cloak.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.LicenseReplies;
import com.ralvadex.db.query.LicenseSolicitations;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.SwipeRefreshListFragment;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;

/** Base solicitation fragment to show list of incoming and outgoing solicitations */
public abstract class SolicitationFragment extends SwipeRefreshListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Built in loadData, which runs from onActivityCreated, so it is null before then.
   * onLoadFinished and onLoaderReset swap cursors into it, and the search listener checks it for
   * null.
   */
  protected SolicitationAdapter mAdapter;
  /**
   * Current user's name, or empty when there is no credential. An empty value keeps loadData from
   * starting the loader.
   */
  protected String mUser = null;
  /**
   * Item id of the delete entry. It is added under the subclass's context menu group and matched
   * in onContextItemSelected.
   */
  private static final int MENU_DELETE = 1;

  /**
   * Starts true, and onActivityCreated passes this stored value back into loadData, so it only
   * changes when createAdapter is called with another direction. showReplyDialog uses it to choose
   * "from" or "to" wording.
   */
  private boolean incoming = true;

  /**
   * Records the direction before building the adapter, so later reply dialogs use the same
   * direction as the list. The adapter gets this fragment, the loader id and the direction.
   */
  protected SolicitationAdapter createAdapter(final Context c, boolean isIncoming) {
    incoming = isIncoming;
    return new SolicitationAdapter(c, this, getLoaderId(), isIncoming, getActivity());
  }

  /**
   * Group for this fragment's context menu items. onContextItemSelected ignores items from any
   * other group.
   */
  protected abstract int getContextMenuGroupId();

  /**
   * Called for a tapped row that has no reply, after the read marking and the unread recount.
   */
  protected abstract void showSolicitationDialog(LicenseSolicitation m);

  /**
   * Used for initLoader, restartLoader and search restarts, and also handed to the adapter, so
   * each subclass should return a stable value.
   */
  protected abstract int getLoaderId();

  /**
   * args is null on the first load and on loadData restarts, and holds the search text under
   * "query" after a search change.
   */
  @Override
  public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setColorScheme(
        R.color.color_scheme_2_1,
        R.color.color_scheme_2_2,
        R.color.color_scheme_2_3,
        R.color.color_scheme_2_4);

    // Pulling the list down sends a new refresh request. The spinner is turned off only in
    // onRefreshComplete.
    setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            Log.i(LogUtil.getTag(), "onRefresh called from SwipeRefreshLayout");
            initiateRefresh();
          }
        });
  }

  @Override
  public void onResume() {
    Log.d(LogUtil.getTag(), "onResume of SolicitationFragment");
    super.onResume();
    // Each time the fragment resumes, a fresh refresh request is sent, including on first display.
    initiateRefresh();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called and the search action never appears.
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The listener only updates its own paging counters and starts no load itself.
    getListView().setOnScrollListener(new EndlessScrollListener());
    // Runs here rather than in onCreate because loadData needs getListView for the adapter and the
    // context menu.
    loadData(incoming);
  }

  void loadData(boolean isIncoming) {
    final UserCredential userCredential = UserCredential.current(getContext());
    // A missing credential gives an empty user. The loader block below is then skipped, so the
    // list gets an adapter but never a cursor.
    mUser = userCredential == null ? "" : userCredential.user.get();
    // Each call replaces the adapter with a new one, and the loader's next cursor reaches it
    // through onLoadFinished.
    setListAdapter(mAdapter = createAdapter(getActivity(), isIncoming));
    registerForContextMenu(getListView());
    // Prepare the loader.  Either re-connect with an existing one,
    // or start a new one.
    if (!TextUtils.isEmpty(mUser)) {
      final int id = getLoaderId();
      final LoaderManager loaderManager = LoaderManager.getInstance(this);
      // If a loader with this id already exists it is restarted so it queries again; otherwise it
      // is created. Restarting with null args drops any earlier search text.
      final Loader<Object> loader = loaderManager.getLoader(id);
      if (loader != null) {
        loaderManager.restartLoader(id, null, this);
      } else {
        loaderManager.initLoader(id, null, this);
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Log.d(LogUtil.getTag(), "CREATING MENU");
    super.onCreateOptionsMenu(menu, inflater);
    // Removes items already in the menu, such as the activity's, so only the solicitation menu is
    // shown and a rebuild does not duplicate it.
    menu.clear();
    inflater.inflate(R.menu.solicitation, menu);
    MenuItem item = menu.findItem(R.id.action_sol_search);
    SearchView searchView = (SearchView) item.getActionView();
    // Configure the search info and listeners
    SearchManager searchManager =
        (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    // Ties the search view to the searchable configuration of the host activity's component.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    searchView.setIconifiedByDefault(true);
    SearchView.SearchAutoComplete searchAutoComplete =
        searchView.findViewById(R.id.search_src_text);
    searchAutoComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbarIconColor));
    searchAutoComplete.setHintTextColor(
        ContextCompat.getColor(getContext(), R.color.toolbarIconColor));
    Log.d(LogUtil.getTag(), "In SolicitationFragment searchView bf searchView.setOnQueryTextListener");
    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {

          @Override
          public boolean onQueryTextSubmit(String searchString) {
            // False lets the search view run its default submit handling. Filtering already
            // happens on every text change below.
            return false;
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            Log.d(
                LogUtil.getTag(), "In SolicitationFragment searchView onQueryTextChange adapter " + mAdapter);
            // Before loadData there is no adapter and no loader to restart, so changes are
            // ignored.
            if (mAdapter != null) {
              Log.d(LogUtil.getTag(), "In SolicitationFragment searchView onQueryTextChange newText " + newText);
              final Bundle queryParams = new Bundle();
              queryParams.putString("query", newText);
              // Every keystroke restarts the loader with the current text, including an empty
              // string after clearing. What that text filters is decided by the subclass's
              // onCreateLoader.
              LoaderManager.getInstance(SolicitationFragment.this)
                  .restartLoader(getLoaderId(), queryParams, SolicitationFragment.this);
            }
            return false;
          }
        });
    Log.d(LogUtil.getTag(), "In SolicitationFragment searchView af searchView.setOnQueryTextListener");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context item selections can reach more than one fragment, so items from another group return
    // false and are left for that group's owner.
    if (item.getGroupId() != getContextMenuGroupId()) {
      return false;
    }
    boolean result = false;
    final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The row view's tag is the adapter's ViewHolder, which carries the pressed row's
    // solicitation.
    final SolicitationAdapter.ViewHolder vh = (SolicitationAdapter.ViewHolder) cmi.targetView.getTag();
    final LicenseSolicitation m = vh.solicitation;
    switch (item.getItemId()) {
      case MENU_DELETE:
        {
          final String solicitationId = m.solicitationId.get();
          Log.d(LogUtil.getTag(), "Deleting solicitation id=" + solicitationId);
          final Bundle payload = new Bundle();
          // The id travels in the dialog payload under "ex_solicitation_id". This method only asks
          // for confirmation, and nothing is deleted here.
          payload.putString("ex_solicitation_id", solicitationId);
          Dialogs.show(
              getActivity(),
              BaseDialog.DialogMode.MODE_ALERT
                  .getDialog(getActivity())
                  .setTag(CloakConstants.TAG_DELETE_SOLICITATION)
                  .setTitle(R.string.delete)
                  .setText(R.string.delete_this_message)
                  .setPositiveButton(android.R.string.yes)
                  .setNegativeButton(android.R.string.no)
                  .setPayload(payload)
                  .build(),
              CloakConstants.TAG_DELETE_SOLICITATION);
          result = true;
        }
        break;
      default:
        break;
    }
    return result;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Adds one delete entry per long press, under this fragment's group with id MENU_DELETE.
    menu.add(getContextMenuGroupId(), MENU_DELETE, 0, R.string.action_delete);
  }

  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    super.onListItemClick(l, v, position, id);
    // Set only for a row without a reply. The solicitation dialog is then opened last, after the
    // redraw and the unread recount.
    Boolean hasSolicitation = false;
    final SolicitationAdapter.ViewHolder vh = (SolicitationAdapter.ViewHolder) v.getTag();

    // A row view without a ViewHolder tag ends the click with a warning.
    if (vh == null) {
      Log.w(LogUtil.getTag(), "Failed to get solicitation from view holder !!!");
      return;
    }

    final LicenseSolicitation m = vh.solicitation;
    if (m == null) {
      return;
    }

    final String solicitationId = m.solicitationId.get();
    // Mark message as read if it is unread
    if (m.unread.isTrue()) {
      // Only unread solicitations are written back as read.
      LicenseSolicitations.markAsRead(getContext(), solicitationId);
    }

    final LicenseReply reply = vh.reply;
    // A row without a reply opens the solicitation dialog. A row with a reply opens only the reply
    // details.
    if (reply == null) {
      hasSolicitation = true;
    } else {
      Log.d(LogUtil.getTag(), "reply: " + JsonUtil.toJsonString(reply));
      // Mark reply as read if it is unread
      Log.d(
          LogUtil.getTag(),
          "marking reply as read: "
              + solicitationId
              + " unread: "
              + String.valueOf(reply.unread.get()));
      if (reply.unread.isTrue()) {
        Log.d(LogUtil.getTag(), "marking reply... ");
        // The reply is marked read by the solicitation id it belongs to.
        LicenseReplies.markAsRead(getContext(), solicitationId);
      }

      // Only accepted or rejected replies open a dialog. Any other result is logged, and the click
      // stops after the read marking.
      if (reply.result.equals(LicenseResult.ACCEPTED)
          || reply.result.equals(LicenseResult.REJECTED)) {
        Log.d(LogUtil.getTag(), "approved or rejected");
        showReplyDialog(reply, incoming);
      } else {
        Log.w(LogUtil.getTag(), "Invalid reply type " + reply.result);
      }
    }
    Log.d(LogUtil.getTag(), "In onListItemClick bf notifyDataSetChanged");
    // Redraws the rows so new read states can show, then asks the host to recount unread items.
    mAdapter.notifyDataSetChanged();
    // The cast requires the host activity to be MainActivity, or it throws ClassCastException.
    MainActivity.class.cast(getActivity()).refreshUnreadCount();
    if (hasSolicitation) {
      showSolicitationDialog(vh.solicitation);
    }
  }

  protected void showReplyDialog(final LicenseReply msg, final Boolean incoming) {
    // Any result other than ACCEPTED is worded as rejected. onListItemClick only calls this for
    // accepted or rejected replies.
    final boolean positive = msg.result.equals(LicenseResult.ACCEPTED);

    final String message;
    // Incoming replies name the solicitor after "from", and outgoing ones name the approver after
    // "to". A missing name becomes an empty string. The text has four lines: file name, other
    // party, status and formatted sent time.
    if (incoming) {
      message =
          getString(R.string.file_name, msg.resourceName.get())
              + "\n"
              + getString(R.string.from, msg.solicitor.orElse(""))
              + "\n"
              + getString(
                  R.string.approval_status,
                  getString(positive ? R.string.approved : R.string.rejected))
              + "\n"
              + getString(
                  R.string.sent_at, TextUtil.getFormattedTime(getActivity(), msg.sentAt.asDate()));
    } else {
      message =
          getString(R.string.file_name, msg.resourceName.get())
              + "\n"
              + getString(R.string.to, msg.approver.orElse(""))
              + "\n"
              + getString(
                  R.string.approval_status,
                  getString(positive ? R.string.approved : R.string.rejected))
              + "\n"
              + getString(
                  R.string.sent_at, TextUtil.getFormattedTime(getActivity(), msg.sentAt.asDate()));
    }
    final BaseDialog dialog =
        BaseDialog.DialogMode.MODE_ALERT
            .getDialog(getActivity())
            .setTitle(R.string.details)
            .setTag(CloakConstants.TAG_KEY_RESP)
            .setText(message)
            .setNeutralButton(android.R.string.ok)
            .build();
    Dialogs.show(getActivity(), dialog, CloakConstants.TAG_KEY_RESP);
    // Showing details also sends a new refresh request.
    initiateRefresh();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A null cursor is logged with a count of 0.
    Log.d(LogUtil.getTag(), "Solicitation Loader finished : " + mUser + " : " + (data == null ? 0 : data.getCount()));

    if (mAdapter != null) {
      mAdapter.swapCursor(data);
    }

    // List visibility only changes while the fragment is attached. A resumed fragment animates the
    // list in; otherwise it appears without animation.
    if (isAdded()) {
      if (isResumed()) {
        setListShown(true);
      } else {
        setListShownNoAnimation(true);
      }
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    if (mAdapter != null) {
      // Dropping the cursor keeps the adapter from reading data the loader is about to release.
      mAdapter.swapCursor(null);
    }
  }

  /**
   * A forced request for both solicitations and replies. Subclasses may override it to change what
   * is fetched.
   */
  protected RefreshLicenseInput getRefreshRequest() {
    final RefreshLicenseInput input = new RefreshLicenseInput();
    input.forced.set(true);
    input.queryLicenseSolicitations.set(true);
    input.queryLicenseReplies.set(true);
    return input;
  }

  public void initiateRefresh() {
    Log.i(LogUtil.getTag(), "In SolicitationFragment initiateRefresh");
    final RefreshLicenseInput input = getRefreshRequest();
    // The result is expected in onRefreshComplete, which is marked as the handler for
    // RefreshLicenseOutput.
    BaseOperations.REFRESH_LICENSE.start(getContext(), input);
  }

  /** Called when the refresh license response is received */
  @ResponseHandler(RefreshLicenseOutput.class)
  public void onRefreshComplete(Intent i, RefreshLicenseOutput response) {
    Log.d(LogUtil.getTag(), "In solicitation fragment, RefreshLicenseResponse");
    Log.d(LogUtil.getTag(), "Has response from refresh license: " + response.toString());
    // Requires loadData to have set mAdapter before a response arrives. The spinner is stopped
    // whatever the response contains.
    mAdapter.notifyDataSetChanged();
    Log.d(LogUtil.getTag(), "SolicitationAdapter size: " + mAdapter.getCount());
    setRefreshing(false);
    MainActivity.class.cast(getActivity()).refreshUnreadCount();
  }

  /**
   * Tracks whether the list is waiting for more rows and counts pages received. It issues no load
   * request of its own.
   */
  public class EndlessScrollListener implements AbsListView.OnScrollListener {
    /**
     * Number of rows before the end at which more rows are flagged as wanted.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener() {}

    public EndlessScrollListener(int visibleThreshold) {
      this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(
        AbsListView view,
        int firstVisibleItem,
        int visibleItemCount,
        int totalItemCount) {
      if (loading) {
        // While waiting, growth of the total ends the wait and counts a page. For example, with
        // previousTotal 0 and 20 rows, loading clears, previousTotal becomes 20 and currentPage
        // becomes 1.
        if (totalItemCount > previousTotal) {
          loading = false;
          previousTotal = totalItemCount;
          currentPage++;
        }
      }
      // Near the end of the list, the listener starts waiting again. For example, with 20 rows, 10
      // visible and first visible 5, 20−10=10 ≤ 5+5, so loading is set. With first visible 4, 10 ≤
      // 9 fails and it stays false.
      if (!loading
          && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
        loading = true;
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
  }
}
