/*
 * Shows the signed-in user's files as a pull-to-refresh list and turns row taps into per-file
 * actions. A CursorLoader queries CloakFile.URI, filtered by user and, while the search box has
 * text, by name prefix. Its results flow into FileListAdapter, whose ViewHolder tags let the
 * context menu find each row's CloakFile. Resuming or swiping starts the LIST_CLOAK_FILES
 * operation, and onRefreshComplete stops the spinner. Cloak, uncloak, rename, delete and link
 * actions go to MainActivity, CloakShareActivity or tagged dialogs that carry the file's path and
 * content URI, and storage permission gates the file picker.
 */
package com.ralvadex.cloak.ui;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.cloak.utils.CloakHelper;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.Utils;
import com.ralvadex.cloak.utils.ViewerHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.ListCloakFilesInput;
import com.ralvadex.service.model.ListCloakFilesOutput;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.SwipeRefreshListFragment;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FileFragment extends SwipeRefreshListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Every context menu item this fragment adds uses this group, so onContextItemSelected can
     * ignore items raised by other fragments or views.
     */
    public static final int CONTEXT_MENU_GROUP_ID = 100;
    /**
     * Only one loader is used; search restarts this same ID with new arguments instead of adding
     * loaders.
     */
    private static final int LOADER_ID = 0;
    private static final int MENU_UNCLOAK = Menu.FIRST + 1;
    /**
     * Item IDs count up from Menu.FIRST, which is 1, so cloak is 1 and show-info is 10. The order
     * items appear in comes from the add calls, not from these values.
     */
    private static final int MENU_CLOAK = Menu.FIRST + 0;
    private static final int MENU_DELETE = Menu.FIRST + 2;
    private static final int MENU_SEND_FILE = Menu.FIRST + 3;
    private static final int MENU_ADD_RECIP = Menu.FIRST + 4;
    private static final int MENU_OPEN_WITH = Menu.FIRST + 5;
    private static final int MENU_RENAME = Menu.FIRST + 6;
    private static final int MENU_OPEN = Menu.FIRST + 7;
    private static final int MENU_CREATE_SHARED_LINK = Menu.FIRST + 8;
    private static final int MENU_SHOW_CLK_INFO = Menu.FIRST + 9;

    /**
     * Serves both as the mode passed to handleStoragePermission and as the request code for the
     * runtime permission prompt, so a permission result can be matched back to the cloak or
     * uncloak flow.
     */
    public static final int PERMISSIONS_REQUEST_CLOAK_STORAGE = 3;
    public static final int PERMISSIONS_REQUEST_UNCLOAK_STORAGE = 4;

    /**
     * Created once in onCreate; the loader swaps cursors into it.
     */
    FileListAdapter mAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach; context menu actions and the
     * settings item go through it.
     */
    MainActivity mainActivity;

    public FileFragment() {
    }

    public static Fragment newInstance() {
        return new FileFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(LogUtil.getTag(), "context: " + context.getClass());
        // The fragment calls MainActivity-only members such as progressBars, chooseFile and
        // showSettingsScreen, so any other host fails here at once.
        if (!(context instanceof MainActivity))
            throw new RuntimeException("FileFragment can only be attached to MainActivity");

        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        this.mAdapter = new FileListAdapter(getActivity(), null);
        // Without this, onCreateOptionsMenu is not called and the search box is never installed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setColorScheme(
                R.color.color_scheme_2_1, R.color.color_scheme_2_2,
                R.color.color_scheme_2_3, R.color.color_scheme_2_4);
        // Pull-to-refresh runs the same server listing as onResume.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(LogUtil.getTag(), "onRefresh called from SwipeRefreshLayout");
                initiateRefresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground lists files from the service again, not just the first
        // display.
        initiateRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown when the loader returns no rows.
        setEmptyText(getString(R.string.tapPlus));
        setListAdapter(mAdapter);
        // Hides the list behind a progress indicator until the first cursor arrives in
        // onLoadFinished.
        setListShown(false);
        // Long presses on rows now call onCreateContextMenu; onListItemClick also opens the same
        // menu on a plain tap.
        registerForContextMenu(getListView());
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // If a loader with this ID already exists, restarting it with null args drops any search
        // filter and queries all of the user's files again; otherwise a fresh loader is created.
        if (loaderManager.getLoader(LOADER_ID) != null) {
            loaderManager.restartLoader(LOADER_ID, null, this);
        } else {
            loaderManager.initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment; returning false for other groups
        // lets their owner handle them.
        if (item.getGroupId() != CONTEXT_MENU_GROUP_ID)
            return false;
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // FileListAdapter.newView set this tag to a ViewHolder, and bindView stored the row's
        // current CloakFile in it.
        FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) menuInfo.targetView.getTag();
        CloakFile fileEntity = holder.file;

        if (fileEntity != null) {
            Log.d(LogUtil.getTag(), "Has file for context menu: " + fileEntity.toJsonString());
        } else {
            Log.w(LogUtil.getTag(), "Cloak file entity is null in view holder. FIXME!!!");
            return false;
        }

        String path = fileEntity.path.get();
        File file = new File(path);
        // FileProvider builds a content URI only when this authority matches a provider declared
        // in the manifest and the path lies under its configured roots; otherwise it throws
        // IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(getContext(), "com.ralvadex.cloak.fileProvider", file);
        // The dialogs below attach this bundle, so the handler of their result, found by tag,
        // knows which file path and URI the choice applies to.
        final Bundle payload = new Bundle();
        payload.putString(CloakConstants.EX_PATH, path);
        payload.putParcelable(CloakConstants.EX_URI, fileUri);
        DocumentTypeHelper.DocumentType dt;
        switch (item.getItemId()) {
            /** menu actions **/
            case MENU_UNCLOAK:
                Log.d(LogUtil.getTag(), "Uncloaking file from context menu: " + fileUri);
                // The bar is shown at 10 percent as an immediate sign of work. It is registered
                // with MainActivity under the displayed name, so later progress for that name can
                // update this row.
                holder.fileProgressBar.setVisibility(View.VISIBLE);
                holder.fileProgressBar.setProgress(10);
                mainActivity.progressBars.put(holder.name.getText().toString(), holder.fileProgressBar);
                CloakHelper.uncloakFile(mainActivity, fileUri, holder.name.getText().toString());
                return true;
            case MENU_CLOAK:
                // Image documents open the photo cloaking mode; every other type uses the share
                // mode.
                dt = DocumentTypeHelper.getDocumentTypeByExtension(fileEntity.originalName.get());
                CloakShareActivity.Mode mode = ViewerHelper.isImage(dt) ?
                        CloakShareActivity.Mode.CLOAK_PHOTO : CloakShareActivity.Mode.CLOAK_SHARE;
                Intent i = mode.getIntent(getActivity()).setData(fileUri);
                startActivity(i);
                return true;
            case MENU_DELETE:
                // This only opens a confirmation dialog tagged TAG_DELETE_DIALOG with the payload;
                // nothing is deleted here.
                BaseDialog.Builder deleteConfDialog = BaseDialog.DialogMode.MODE_ALERT
                        .getDialog(getActivity())
                        .setTag(CloakConstants.TAG_DELETE_DIALOG)
                        .setTitle(R.string.delete)
                        .setText(
                                getString(R.string.delete_document_prompt,
                                        file.getName()
                                ))
                        .setPositiveButton(android.R.string.yes)
                        .setNegativeButton(android.R.string.no)
                        .setPayload(payload);
                deleteConfDialog.show();
                return true;
            case MENU_SEND_FILE:
                Utils.shareFile(file, null, getActivity());
                return true;
            case MENU_ADD_RECIP:
                Log.d(LogUtil.getTag(), "Add recipients file from context menu: " + fileUri);
                Set<String> recips = (Set<String>) fileEntity.recipients.get();
                // putStringArrayListExtra needs an ArrayList, so the recipient set is copied
                // before it is passed under "ex_recipients".
                ArrayList<String> recipList = new ArrayList<>(recips);
                startActivity(CloakShareActivity.Mode.ADD_RECIPIENTS.getIntent(getActivity())
                        .setData(fileUri)
                        .putStringArrayListExtra("ex_recipients", recipList));
                return true;
            case MENU_SHOW_CLK_INFO:
                Set<String> infoRecips = (Set<String>) fileEntity.recipients.get();
                String owner = UserCredential.current(getContext()).user.get();
                // The current user is taken out so the info message lists only the other
                // recipients; the set is then passed as the format argument of the message string.
                infoRecips.remove(owner);
                String cloakedInfo = getString(R.string.cloaked_file_info_msg, infoRecips);
                BaseDialog.DialogMode.MODE_ALERT
                        .getDialog(getActivity())
                        .setTag(CloakConstants.TAG_CLK_INFO_DIALOG)
                        .setTitle(file.getName())
                        .setText(cloakedInfo)
                        .setPositiveButton(android.R.string.ok)
                        .setPayload(payload)
                        .show();
                return true;
            case MENU_OPEN_WITH:
                try {
                    Log.d(LogUtil.getTag(), "In FileFragment onContextItemSelected path " + path);
                    // Lets the user pick any app that can view the URI; if none can, startActivity
                    // throws and a toast is shown instead.
                    Intent intent = ViewerHelper.getExternalViewerIntent(fileUri);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Dialogs.showToast(getActivity(), R.string.no_suitable_application);
                    return true;
                }
            case MENU_RENAME:
                // The rename dialog is prefilled with FileUtil.removeExtension of the base name,
                // while the payload carries the full path for the rename handler.
                String baseName = FileUtil.basename(path);
                BaseDialog.DialogMode.MODE_TEXT
                        .getDialog(getActivity())
                        .setTag(CloakConstants.TAG_RENAME_DIALOG)
                        .setTitle(R.string.action_rename)
                        .setText(FileUtil.removeExtension(baseName))
                        .setHint(R.string.hint_enter_file_name)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .setPayload(payload)
                        .show();
                return true;
            case MENU_OPEN:
                openFile(fileEntity);
                return true;
            case MENU_CREATE_SHARED_LINK:
                // Creating a link also goes through a confirmation dialog first, tagged
                // TAG_SHARED_LINK_DIALOG.
                String confirmMessage = getString(R.string.create_shared_link_prompt, file.getName());
                BaseDialog.DialogMode.MODE_ALERT
                        .getDialog(getActivity())
                        .setTag(CloakConstants.TAG_SHARED_LINK_DIALOG)
                        .setTitle(R.string.action_create_shared_link)
                        .setText(confirmMessage)
                        .setPositiveButton(android.R.string.yes)
                        .setNegativeButton(android.R.string.no)
                        .setPayload(payload)
                        .show();
                return true;
            // Unknown item IDs in this group are left unhandled.
            default:
                return false;
        }
    }

    /**
     * Builds the menu from the file's extension. A ".clk" file, compared ignoring case, gets
     * uncloak, share, delete, add-recipients, shared link and info; any other file gets open,
     * open-with, share, cloak, rename and delete. Every item has order 0, so items appear in the
     * order added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo menuInfoTemp = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) menuInfoTemp.targetView.getTag();
        String path = holder.file.path.get();
        String extension = FileUtils.getExtension(path);
        if (extension.equalsIgnoreCase(".clk")) {// if file is encrypted
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_UNCLOAK, 0, R.string.uncloak);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_SEND_FILE, 0, R.string.share);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_DELETE, 0, R.string.action_delete);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_ADD_RECIP, 0, R.string.add_recipients);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_CREATE_SHARED_LINK, 0, R.string.action_create_shared_link);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_SHOW_CLK_INFO, 0, R.string.action_show_clk_info);
        } else {// if file is decrypted
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_OPEN, 0, R.string.action_open_default);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_OPEN_WITH, 0, R.string.action_open);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_SEND_FILE, 0, R.string.share);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_CLOAK, 0, R.string.action_cloak_document);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_RENAME, 0, R.string.action_rename);
            menu.add(CONTEXT_MENU_GROUP_ID, MENU_DELETE, 0, R.string.action_delete);
        }
    }

    /**
     * Opens a file without the menu: a ".clk" path is uncloaked through CloakHelper using a
     * content URI, and any other path goes to a viewer intent from ViewerHelper. An empty path is
     * logged and ignored.
     */
    public void openFile(CloakFile fileEntity) {
        String path = fileEntity.path.get();
        if (TextUtil.isEmpty(path)) {
            Log.w(LogUtil.getTag(), "Path cannot be empty in cloak file.");
            return;
        }
        String extension = FileUtil.getExtensionName(path);
        if (TextUtil.equal(extension, ".clk")) {
            Log.d(LogUtil.getTag(), "Uncloak file by clicking: " + path);
            Uri path1 = FileProvider.getUriForFile(getContext(), "com.ralvadex.cloak.fileProvider", new File(path));
            // Unlike the context-menu uncloak, this call passes no display name and shows no row
            // progress bar.
            CloakHelper.uncloakFile(mainActivity, path1);
        } else {
            try {
                Intent viewerIntent = ViewerHelper.getViewerIntent(getActivity(), path);
                startActivity(viewerIntent);
            } catch (ActivityNotFoundException e) {
                Dialogs.showToast(getActivity(), R.string.no_suitable_application);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A plain tap opens the same context menu as a long press instead of acting directly.
        v.showContextMenu();
    }

    /**
     * Builds the query: rows for the current user, newest first by created_at, plus a prefix match
     * on orig_name when args carry SearchManager.QUERY. For example, typing "rep" gives "user = ?
     * AND orig_name LIKE ?" with arguments user and "rep%", which matches "report.pdf". Null args,
     * as passed from onActivityCreated, list all of the user's files.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String user = UserCredential.current(getContext()).user.get();
        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        selection += "user = ?";
        selectionArgs.add(user);
        if (args != null && args.containsKey(SearchManager.QUERY)) {
            selection += " AND orig_name LIKE ?";
            selectionArgs.add(args.getString(SearchManager.QUERY) + "%");
        }
        // The arguments are gathered in a list first because their count depends on whether a
        // search term is present.
        String[] selectionArgsStr = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsStr);
        String sortOrder = "created_at DESC";
        return new CursorLoader(getActivity(), CloakFile.URI, null,
                selection, selectionArgsStr, sortOrder);
    }

    /**
     * mode is one of the two PERMISSIONS_REQUEST constants. If storage access is missing, mode
     * becomes the request code; otherwise it picks which chooseFile call runs.
     */
    public void handleStoragePermission(int mode) {
        if (getActivity() != null) {
            final String permissions[] = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // The request is made only when both read and write permissions are denied; if either
            // one is granted, the picker opens directly.
            if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                // On API 23 and above, a toast explains the need when the system says a rationale
                // should be shown; the prompt is requested in either case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[1])) {
                    Toast.makeText(getContext(), R.string.external_storage_access, Toast.LENGTH_LONG)
                            .show();
                }
                // The result goes to the activity's permission callback, with mode as the request
                // code.
                ActivityCompat.requestPermissions(getActivity(), permissions, mode);
            } else {
                // Any other mode does nothing here.
                switch (mode) {
                    case PERMISSIONS_REQUEST_CLOAK_STORAGE:
                        ((MainActivity) getActivity()).chooseFile(true);
                        break;
                    case PERMISSIONS_REQUEST_UNCLOAK_STORAGE:
                        ((MainActivity) getActivity()).chooseFile(false);
                        break;
                }
            }
        } else {
            Log.w(LogUtil.getTag(), "In FileFragment handleStoragePermission getActivity is null");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(LogUtil.getTag(), "CREATING MENU");
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu so only the fragment's menu resource remains.
        menu.clear();
        inflater.inflate(R.menu.file_frag_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_file_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Binds the search box to the host activity's searchable configuration.
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(info);
        searchView.setIconifiedByDefault(true);
        SearchView.SearchAutoComplete txt = searchView.findViewById(R.id.search_src_text);
        // toolbarIconColor is used for both the typed text and the hint so they match the toolbar
        // icons.
        int colorPrimary = ContextCompat.getColor(getContext(), R.color.toolbarIconColor);
        txt.setTextColor(colorPrimary);
        txt.setHintTextColor(colorPrimary);
        txt.setHint(R.string.file_search_hint);
        Log.d(LogUtil.getTag(), "In FileFragment searchView bf searchView.setOnQueryTextListener");
        // Filtering is live: each text change restarts the loader with the new term. Empty text
        // gives the pattern "%", which matches every name.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(LogUtil.getTag(), "In FileFragment searchView onQueryTextChange adapter " + mAdapter);
                if (mAdapter != null) {
                    Log.d(LogUtil.getTag(), "In FileFragment searchView onQueryTextChange newText " + newText);
                    Bundle args = new Bundle();
                    args.putString(SearchManager.QUERY, newText);
                    LoaderManager loaderManager = LoaderManager.getInstance(FileFragment.this);
                    loaderManager.restartLoader(LOADER_ID, args, FileFragment.this);
                }
                return false;
            }
        });
        Log.d(LogUtil.getTag(), "In FileFragment searchView af searchView.setOnQueryTextListener");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One ACTION_VIEW intent is shared by the three link items, each loading its URL from a
        // string resource.
        Intent i = new Intent(Intent.ACTION_VIEW);
        switch (item.getItemId()) {
            case R.id.action_settings:
                mainActivity.showSettingsScreen();
                return true;
            case R.id.action_yt_videos:
                i.setData(Uri.parse(getString(R.string.cloak_play_list)));
                startActivity(i);
                return true;
            case R.id.action_help_pages:
                i.setData(Uri.parse(getString(R.string.cloak_home_page)));
                startActivity(i);
                return true;
            case R.id.action_console:
                i.setData(Uri.parse(getString(R.string.cloak_console)));
                startActivity(i);
                return true;
        }
        // Unhandled items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor and leaves that to the
        // loader.
        mAdapter.swapCursor(data);
        // The list is revealed only while the fragment is attached, and the animation is skipped
        // when it is not resumed.
        if (isAdded()) {
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }

    /**
     * Starts the LIST_CLOAK_FILES operation with an empty input; a spinner shown by
     * pull-to-refresh stays until onRefreshComplete turns it off.
     */
    public void initiateRefresh() {
        Log.i(LogUtil.getTag(), "initiateRefresh FileFragment");
        BaseOperations.LIST_CLOAK_FILES.start(getContext(), new ListCloakFilesInput());
    }

    /**
     * Redraws the rows from the current cursor and stops the pull-to-refresh spinner; the output
     * is only logged.
     */
    public void onRefreshComplete(Intent intent, ListCloakFilesOutput output) {
        Log.d(LogUtil.getTag(), "Refresh files completed: " + output.toString());
        mAdapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    /**
     * Entry point for the cloak action: storage permission is checked before the file picker opens
     * in cloak mode.
     */
    public void actionCloak() {
        handleStoragePermission(PERMISSIONS_REQUEST_CLOAK_STORAGE);
    }

    /**
     * Entry point for the uncloak action: storage permission is checked before the file picker
     * opens in uncloak mode.
     */
    public void actionUncloak() {
        handleStoragePermission(PERMISSIONS_REQUEST_UNCLOAK_STORAGE);
    }
}
