/*
 * Screen step hosted by CloakShareActivity where the user names a file to cloak and picks who may
 * open it. Host arguments supply the file URI, path and name. onCreate restores the name, preview
 * URI and recipients from saved state, and setupWidgets wires the buttons and the recipient list.
 * Recipients from contacts, company users or company groups are lowercased and kept unique in
 * recipientList, the list behind the adapter; refreshRecipientList must follow each change. Button
 * taps hand control to the host: cloak alone, switch between the cloak/share choice and the
 * recipient-type panel, or continue with the recipients collected.
 */
package com.ralvadex.cloak.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.ImageLoader;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.contact.IdNamePair;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CloakPhotoFragment extends Fragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAV_NAME = "save_name";
    private static final String SAV_RECIPIENTS = "recipient_list";
    private static final String SAV_URI = "uri";

    private static final int LOADER_IMAGE = 1;

    /**
     * Read from saved state under SAV_URI. While it is unset, getPreviewPath and onCreateLoader
     * return null.
     */
    private Uri previewUri;
    private String fileName;
    /**
     * Starts as the argument file name and is replaced by the content resolver's display name when
     * the file has no path.
     */
    private String originalName;

    private EditText mFileName;
    private Button mAddRecipients;
    private TextView mSelectedListText;

    private LinearLayout cloakOrShare;
    private LinearLayout selectContactTypes;
    private LinearLayout selectedContacts;

    private ListView recipientsListView;
    private Button mCloak;
    private Button mCloakAndShare;
    private Button mContinueCloak;

    private Button mAddCompanyUsers;
    private Button mAddCompanyGroups;
    private Button mAddEmail;
    private Button mCancel;

    /**
     * The adapter is built over this list object. Adds and removes on it appear on screen once
     * notifyDataSetChanged runs.
     */
    private ArrayList<String> recipientList;
    /**
     * An empty array, so recipientList starts out as an empty list.
     */
    private String[] emails = {};
    private ArrayAdapter<String> recipientListAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.recipientList = new ArrayList<String>(Arrays.asList(emails));
        // The host must supply arguments; each key is the name of a CloakShareActivity.Args
        // constant. The mode and path read here are only logged.
        Bundle args = getArguments();
        Uri fileUri = args.getParcelable(CloakShareActivity.Args.ARG_URI.name());
        this.originalName = args.getString(CloakShareActivity.Args.ARG_FILENAME.name());
        String name = args.getString(CloakShareActivity.Args.ARG_MODE.name());
        String filePath = args.getString(CloakShareActivity.Args.ARG_PATH.name());

        Log.d(LogUtil.getTag(), "fileUri: " + fileUri);
        Log.d(LogUtil.getTag(), "originalName: " + this.originalName);
        Log.d(LogUtil.getTag(), "name: " + name);
        Log.d(LogUtil.getTag(), "filePath: " + filePath);

        // On first creation there is no saved state, so the arguments are read instead. SAV_NAME
        // is absent, so the name comes from ARG_FILENAME, and the URI and recipient keys are
        // missing, which leaves those fields as they are.
        if (bundle == null) {
            bundle = args;
        }
        this.setHasOptionsMenu(true);
        this.fileName = bundle.containsKey(SAV_NAME) ? bundle.getString(SAV_NAME) : bundle.getString(CloakShareActivity.Args.ARG_FILENAME.name());
        if (bundle != null && bundle.containsKey(SAV_URI)) {
            this.previewUri = bundle.getParcelable(SAV_URI);
        }

        if (bundle != null && bundle.containsKey(SAV_RECIPIENTS)) {
            // Saved recipients replace the empty list created above.
            this.recipientList = bundle.getStringArrayList(SAV_RECIPIENTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a CloakShareActivity or this cast fails. Each resume resets the title,
        // hides the up arrow, rebuilds the menu and sets the stage to NAME.
        CloakShareActivity activity = (CloakShareActivity) this.getActivity();
        activity.setTitle(R.string.cloak_file);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        activity.supportInvalidateOptionsMenu();
        activity.setStage(CloakShareActivity.Stage.NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When no view is created, setupWidgets does not run and the widget fields stay null.
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }

        View rootView = inflater.inflate(R.layout.new_cloak_file_view, container, false);
        this.setupWidgets(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved name is the current edited text, because the text watcher keeps fileName in
        // step with the field.
        outState.putString(SAV_NAME, fileName);
        outState.putParcelable(SAV_URI, previewUri);
        outState.putStringArrayList(SAV_RECIPIENTS, recipientList);
    }

    private void setupWidgets(View rootView) {
        this.cloakOrShare = (LinearLayout) rootView.findViewById(R.id.select_cloak_or_share);
        this.selectContactTypes = (LinearLayout) rootView.findViewById(R.id.select_recipients_types_layout);
        this.selectedContacts = (LinearLayout) rootView.findViewById(R.id.selected_recipients);
        this.mCloak = (Button) rootView.findViewById(R.id.bt_cloak);
        this.mCloakAndShare = (Button) rootView.findViewById(R.id.bt_cloak_and_share);
        this.mAddCompanyUsers = (Button) rootView.findViewById(R.id.button_company_users);
        this.mAddCompanyGroups = (Button) rootView.findViewById(R.id.button_company_groups);
        this.mAddRecipients = (Button) rootView.findViewById(R.id.button_add_phone_contacts);
        this.mAddEmail = (Button) rootView.findViewById(R.id.button_add_email);
        this.mCancel = (Button) rootView.findViewById(R.id.button_cancel);
        this.mCloak.setOnClickListener(this);
        this.mCloakAndShare.setOnClickListener(this);
        this.mAddCompanyUsers.setOnClickListener(this);
        this.mAddCompanyGroups.setOnClickListener(this);
        this.mAddRecipients.setOnClickListener(this);
        this.mAddEmail.setOnClickListener(this);
        this.mCancel.setOnClickListener(this);

        this.mFileName = (EditText) rootView.findViewById(R.id.et_text);
        this.mFileName.setText(this.fileName);
        this.mFileName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit also pushes the new name to the host, so the host always holds the
                // current name.
                CloakPhotoFragment.this.fileName = editable.toString();
                ((CloakShareActivity) getActivity()).setFileName(CloakPhotoFragment.this.fileName);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int build, int before, int start) {
            }

            @Override
            public void onTextChanged(CharSequence s, int build, int before, int start) {
            }
        });

        // the filename is contained in the URI
        Bundle b = getArguments();
        String path = b.getString(CloakShareActivity.Args.ARG_PATH.name());
        Uri uri = b.getParcelable(CloakShareActivity.Args.ARG_URI.name());
        ContentResolver cr = getActivity().getContentResolver();
        // With an empty or missing path, the file is known only by its URI, so its display name is
        // queried from the content resolver.
        File fileToShare = TextUtils.isEmpty(path) ? null : new File(path);
        if (fileToShare == null) {
            Cursor origNameCursor = cr.query(uri, null, null, null, null);

            // A missing or empty cursor skips reading the display name.
            if ((origNameCursor == null) || (!origNameCursor.moveToFirst())) {
                ResourceUtil.tryClose(origNameCursor);
            } else {
                // The DISPLAY_NAME column of the first row supplies the name.
                int origNameColumn = origNameCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                // otherwise we got it
                originalName = origNameCursor.getString(origNameColumn);
                // A name already set from the arguments or saved state wins. For example, a saved
                // "report" stays, and the queried "IMG_1.jpg" only becomes originalName.
                if (TextUtils.isEmpty(this.fileName)) {
                    this.fileName = originalName;
                    this.mFileName.setText(this.fileName);
                }
                Log.d(LogUtil.getTag(), "originalName: " + originalName + " fileName: " + fileName);
                // The queried display name becomes the original name and fills the name only when
                // none is set. The name is passed to the host.
                ((CloakShareActivity) getActivity()).setFileName(this.fileName);

                ResourceUtil.tryClose(origNameCursor);
            }
        }
        this.recipientsListView = (ListView) rootView.findViewById(R.id.recipientsListView);
        this.mContinueCloak = (Button) rootView.findViewById(R.id.button_continue_cloak);
        this.mContinueCloak.setOnClickListener(this);

        // Each string is shown in the recipient_email view of the recipient_list_item row.
        this.recipientListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.recipient_list_item, R.id.recipient_email, this.recipientList);

        recipientsListView.setAdapter(recipientListAdapter);

        recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);
                // The tapped row fades out over 2000 ms before the recipient is removed. The row's
                // alpha is then reset to 1 because list rows are reused for other items, and the
                // list height is recomputed.
                view.animate().setDuration(2000).alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeRecipientFromList(item);
                        view.setAlpha(1);
                        setListViewHeightBasedOnChildren(recipientsListView);
                    }
                });

            }

        });

        this.mSelectedListText = (TextView) rootView.findViewById(R.id.selectedListText1);
        // Same text choice as setSelectedListText: the authorized-for label when recipients exist,
        // the hint otherwise.
        if (this.recipientList.size() > 0) {
            this.mSelectedListText.setText(R.string.authorized_for);
        } else {
            this.mSelectedListText.setText(R.string.hint_auth);
        }

        this.hideKeyboard();
    }

    public ArrayList<String> getRecipientList() {
        return this.recipientList;
    }

    public String getPreviewPath() {
        // Resolved through FileUtils on each call; null while no preview URI is set.
        return previewUri != null ? FileUtils.getPath(getActivity(), previewUri) : null;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Returns no loader without a preview URI. Otherwise args must carry "arg_longest"; getInt
        // falls back to 0 when the key is missing.
        return this.previewUri != null ? new ImageLoader(getActivity(), previewUri, args.getInt("arg_longest")) : null;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    /**
     * Sets the window's soft input mode to always hidden, so the keyboard stays closed when the
     * window takes focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The two panels are exclusive. True shows the cloak/share choice and hides the recipient
     * types; false does the reverse.
     */
    public void setCloakOrShareVisible(Boolean cloakOrShareVisible) {
        Log.d(LogUtil.getTag(), "cloakOrShareVisible:" + cloakOrShareVisible);
        if (cloakOrShareVisible) {
            this.cloakOrShare.setVisibility(View.VISIBLE);
            this.selectContactTypes.setVisibility(View.GONE);
        } else {
            this.cloakOrShare.setVisibility(View.GONE);
            this.selectContactTypes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before every button action.
        this.hideKeyboard();
        CloakShareActivity activity = (CloakShareActivity) getActivity();
        switch (v.getId()) {
            case R.id.bt_cloak:
                activity.initiateCloak(false, this.previewUri);
                break;
            case R.id.bt_cloak_and_share:
                this.setCloakOrShareVisible(false);
                break;
            case R.id.button_add_email:
                activity.addEmail();
                break;
            case R.id.button_add_phone_contacts:
                activity.handleContactsPermission(5);
                break;
            case R.id.button_cancel:
                this.setCloakOrShareVisible(true);
                break;
            case R.id.button_company_users:
                Log.d(this.getTag(), "Load Users tapped");
                activity.navigateToUserSelect();
                break;
            case R.id.button_company_groups:
                Log.d(this.getTag(), "Load Groups tapped");
                activity.navigateToGroupSelect();
                break;
            case R.id.button_continue_cloak:
                Log.d(LogUtil.getTag(), "Continue Cloak tapped");
                // Duplicates are removed before deciding. onlyCloak is true for a null or empty
                // list, so sharing is requested only with at least one recipient; for example,
                // ["a","a"] becomes ["a"] and the host is called with true.
                this.recipientList = ListUtil.removeDuplicates(this.recipientList);
                Boolean onlyCloak = !(this.recipientList != null && this.recipientList.size() > 0);
                Log.d(LogUtil.getTag(), "Continue Cloak tapped cloakShare " + !onlyCloak);
                activity.addSelectedRecipientsThenCloak(!onlyCloak, this.previewUri, this.recipientList);
                break;
        }
    }

    public void showRecipientsAdded(List<IdNamePair> arrayOfContacts) {
        Log.d(LogUtil.getTag(), "showRecipientsAdded");

        // A null or empty list adds nothing but still refreshes, which also makes the
        // selected-contacts panel visible.
        if (arrayOfContacts != null && !arrayOfContacts.isEmpty()) {
            for (IdNamePair cont : arrayOfContacts) {
                Log.d(LogUtil.getTag(), "user: " + cont.id);
                this.addToRecipientList(cont.id);
            }
        }

        this.refreshRecipientList();
    }

    public void startAddCompanyUserRecipients(Intent data) {
        // A missing extra yields null, which addToRecipientList ignores; the list is still
        // refreshed.
        String userId = data.getStringExtra("ex_company_user_id");
        Log.d(LogUtil.getTag(), "Selected company user id: " + userId);
        this.addToRecipientList(userId);
        this.refreshRecipientList();
    }

    public void startAddCompanyGroupRecipients(Intent data) {
        // The extra defaults to -1 when it is missing. If Groups.find returns null or the group id
        // is empty, nothing is added.
        Long groupDbId = data.getLongExtra("ex_company_group_db_id", -1);
        Log.d(LogUtil.getTag(), "Selected company group local db id: " + groupDbId);
        Group gp = Groups.find(getContext(), groupDbId);
        if (gp != null && gp.groupId != null && !TextUtil.isEmpty(gp.groupId.toString())) {
            List<GroupMember> entries = GroupMembers.list(
                    getContext(),
                    gp.groupId.toString());
            // A group with no members adds nothing and does not refresh.
            if (entries.size() > 0) {
                for (GroupMember entry : entries) {
                    String member = entry.email.get();
                    Log.d(LogUtil.getTag(), "Member: " + member);
                    this.addToRecipientList(member);
                }
                this.refreshRecipientList();
            }
        }
    }

    private void setSelectedListText() {
        if (this.recipientList.size() > 0) {
            this.mSelectedListText.setText(R.string.authorized_for);
        } else {
            this.mSelectedListText.setText(R.string.hint_auth);
        }
    }

    /**
     * Sizes the list so every row shows without scrolling: top and bottom padding, plus each row
     * measured with no constraint via measure(0, 0), plus one divider between each pair of rows.
     * For example, three 48 px rows with 8 px padding on each side and 1 px dividers give 16 + 144
     * + 2 = 162.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        if (this.recipientListAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < this.recipientListAdapter.getCount(); i++) {
            View listItem = this.recipientListAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            Log.d(LogUtil.getTag(), "total height: " + totalHeight);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, this.recipientListAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void addToRecipientList(String user_id) {
        // Null or empty ids are skipped. Lowercasing with Locale.ROOT merges case variants, so
        // "Ann" then "ann" leave a single "ann", and the contains check keeps out repeats.
        if (user_id != null && !user_id.isEmpty()) {
            String new_user = user_id.toLowerCase(Locale.ROOT);
            if (!this.recipientList.contains(new_user)) {
                this.recipientList.add(new_user);
            }
        }
    }

    /**
     * Brings the label, panel visibility, adapter and height in line with the list; it shows the
     * selected panel even when the list is empty.
     */
    public void refreshRecipientList() {
        this.setSelectedListText();
        this.selectedContacts.setVisibility(View.VISIBLE);
        this.recipientListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(this.recipientsListView);
    }

    private void removeRecipientFromList(String recipient_user_id) {
        // The height is not recomputed here; the row-click path does that after calling this
        // method.
        this.recipientList.remove(recipient_user_id);
        this.recipientListAdapter.notifyDataSetChanged();
        this.setSelectedListText();
    }
}
