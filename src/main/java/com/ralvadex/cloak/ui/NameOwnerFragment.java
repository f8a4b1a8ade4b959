/*
 * Shows the file being cloaked and gathers its name, owner account and recipients before handing
 * off to CloakShareActivity. onCreate reads the launch arguments, or saved state when there is
 * some, into fields. onCreateView then builds the widgets from those fields, shows a thumbnail and
 * a size line, and wires every button to onClick, which passes work on to the activity. The
 * activity calls back into the public add and refresh methods to add recipients. Name and account
 * edits are pushed to the activity as they happen. recipientList is the one list that the adapter,
 * the saved state and getRecipientList all share.
 */
package com.ralvadex.cloak.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.ImageLoader;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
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

public class NameOwnerFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Bundle keys for the state written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAV_RECIPIENTS = "recipient_list";
    private static final String SAV_NAME = "save_name";

    /**
     * Id of the single LoaderManager loader that builds the thumbnail bitmap.
     */
    private static final int LOADER_IMAGE = 1;

    private CloakShareActivity.Mode mode;

    private EditText mFileName;
    private String fileName;

    private TextView mSelectedListText;//show hint if list is empty

    private ArrayList<String> accounts = new ArrayList<>();
    private Spinner mSpinner;
    private String account;
    private ImageView mThumb;
    private LinearLayout cloakOrShare;

    private Button mAddCompanyUsers, mAddCompanyGroups, mAddRecipients, mAddEmail, mCloak, mCloakAndShare,
            mContinueCloak, mCancel;

    private ListView recipientsListView;
    private ArrayAdapter<String> recipientListAdapter;
    private String[] emails = new String[]{};
    /**
     * The recipients, stored lowercase. recipientListAdapter wraps this same list object, so
     * changes show once notifyDataSetChanged is called.
     */
    private ArrayList<String> recipientList = new ArrayList<>(Arrays.asList(emails));

    private View sectionName, sectionOwner, buttons;
    private LinearLayout selectContactTypes, selectedContacts;

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);
        Bundle args = getArguments();

        // On first creation there is no saved state, so the arguments stand in for it and the
        // lookups below fall back to the launch values.
        if (saveState == null) {
            saveState = args;
        }

        // The arguments must carry ARG_MODE naming a Mode constant; valueOf throws otherwise.
        this.mode = CloakShareActivity.Mode.valueOf(
                args.getString(CloakShareActivity.Args.ARG_MODE.name()));

        setHasOptionsMenu(true);

        // A saved name (one the user edited) wins over the original ARG_FILENAME.
        fileName = saveState.getString(SAV_NAME,
                saveState.getString(CloakShareActivity.Args.ARG_FILENAME.name()));
        account = args.getString(CloakShareActivity.Args.ARG_ACCOUNT.name());
        accounts = args.getStringArrayList(CloakShareActivity.Args.ARG_ACCOUNTS.name());

        // Recipients are only replaced when they were saved. Otherwise the empty list from the
        // field initializer stays.
        if (saveState != null && saveState.containsKey(SAV_RECIPIENTS) ) {
            recipientList = saveState.getStringArrayList(SAV_RECIPIENTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CloakShareActivity activity = (CloakShareActivity) getActivity();

        activity.setTitle(R.string.cloak_file);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        activity.supportInvalidateOptionsMenu();
        // Runs on every resume, so returning to this fragment sets the activity back to the NAME
        // stage.
        activity.setStage(CloakShareActivity.Stage.NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is built, and setupWidgets is skipped entirely.
        if (container == null) {
            return null;
        }
        View root = inflater.inflate(R.layout.cloak_file_view, container, false);

        setupWidgets(root);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in onCreate on recreation.
        outState.putString(SAV_NAME, fileName);
        outState.putStringArrayList(SAV_RECIPIENTS, recipientList);
    }

    private void setupWidgets(View root) {

        // cloak or share selection
        cloakOrShare = root.findViewById(R.id.select_cloak_or_share);
        selectContactTypes = root.findViewById(R.id.select_recipients_types_layout);
        selectedContacts = root.findViewById(R.id.selected_recipients);


        sectionName = root.findViewById(R.id.name_section);
        sectionOwner = root.findViewById(R.id.owner_section);

        buttons = root.findViewById(R.id.ll_buttons);
        mCloak = root.findViewById(R.id.bt_cloak);
        mCloakAndShare = root.findViewById(R.id.bt_cloak_and_share);

        // selectContactTypes section
        mAddCompanyUsers =  root.findViewById(R.id.button_company_users);
        mAddCompanyGroups = root.findViewById(R.id.button_company_groups);
        mAddRecipients =  root.findViewById(R.id.button_add_phone_contacts);
        mAddEmail =  root.findViewById(R.id.button_add_email);
        mCancel =  root.findViewById(R.id.button_cancel);

        // add listeners
        mCloak.setOnClickListener(this);
        mCloakAndShare.setOnClickListener(this);
        mAddCompanyUsers.setOnClickListener(this);
        mAddCompanyGroups.setOnClickListener(this);
        mAddRecipients.setOnClickListener(this);
        mAddEmail.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // The name section is hidden only in ADD_RECIPIENTS mode. The owner account section is
        // shown only in EXTERNAL_SHARE mode.
        sectionName.setVisibility(mode != CloakShareActivity.Mode.ADD_RECIPIENTS ? View.VISIBLE : View.GONE);
        sectionOwner.setVisibility(mode == CloakShareActivity.Mode.EXTERNAL_SHARE ? View.VISIBLE : View.GONE);

        mFileName = root.findViewById(R.id.et_text);

        mFileName.setText(fileName);
        mFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                fileName = s.toString();
                CloakShareActivity activity = (CloakShareActivity)getActivity();
                activity.setFileName(fileName);
            }
        });

        //This will determine what the owner field contains
        if (mode == CloakShareActivity.Mode.EXTERNAL_SHARE) {
            mSpinner = root.findViewById(R.id.sp_account);
            mSpinner.setAdapter(new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_spinner_dropdown_item,
                    accounts));
            // Finds the position of the preselected account in the list. For example, account "b"
            // in ["a","b","c"] stops at index 1.
            if (account != null) {
                int index = -1;
                for (String s : accounts) {
                    ++index;
                    if (s.equals(account)) {
                        break;
                    }
                }

                mSpinner.setSelection(index);
            }

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    // The chosen account is pushed to the activity straight away, like the file
                    // name.
                    account = (String)parent.getItemAtPosition(pos);
                    CloakShareActivity activity = (CloakShareActivity)getActivity();
                    activity.setAccount(account);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        recipientsListView = (ListView) root.findViewById(R.id.recipientsListView);
        mContinueCloak = root.findViewById(R.id.button_continue_cloak);
        mContinueCloak.setOnClickListener(this);

        recipientListAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.recipient_list_item,
                R.id.recipient_email,
                recipientList);

        recipientsListView.setAdapter(recipientListAdapter);
        // Tapping a recipient removes it after a 2000 ms fade-out.
        recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                final String item = (String) parent.getItemAtPosition(position);
                view.animate().setDuration(2000).alpha(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                removeRecipientFromList(item);
                                // Alpha is reset because list row views can be reused for other
                                // items. The list height is then recomputed for one row fewer.
                                view.setAlpha(1);
                                setListViewHeightBasedOnChildren(recipientsListView);
                            }
                        });
            }
        });

        mSelectedListText = root.findViewById(R.id.selectedListText2);
        // The same choice as setSelectedListText, made here for the initial list.
        if (recipientList.size() > 0) {
            mSelectedListText.setText(R.string.authorized_for);
        } else {
            mSelectedListText.setText(R.string.hint_auth);
        }

        hideKeyboard();

        Context context = root.getContext();
        View details = root.findViewById(R.id.details_section);

        mThumb = root.findViewById(R.id.icon);
        TextView mName = root.findViewById(R.id.name);
        TextView mPath = root.findViewById(R.id.path);
        TextView mDescription = root.findViewById(R.id.description);

        Bundle args = getArguments();
        String title = args.getString(CloakShareActivity.Args.ARG_FILENAME.name());

        if (TextUtil.isEmpty(title)) {
            title = args.getString("filename");
        }

        String path = args.getString(CloakShareActivity.Args.ARG_PATH.name());

        Uri uri = args.getParcelable(CloakShareActivity.Args.ARG_URI.name());

        ContentResolver cr = getActivity().getContentResolver();
        // A file path takes priority over the content URI for the name, size and thumbnail.
        File file = TextUtils.isEmpty(path) ? null : new File(path);

        // the document type is looked up from the path, or from the mime type of the uri
        String ext = path;

        // With a path, the name shown is the part after the last '/'. For example,
        // "/sdcard/a/b.png" shows "b.png".
        if (!TextUtils.isEmpty(path)) {
            mName.setText(path.substring(path.lastIndexOf('/') + 1));
            mPath.setText(path);
        } else if (uri != null) {
            String type = cr.getType(uri);
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }

        DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(ext);
        int resId = DocumentTypeHelper.getResourceForDocumentType(dt, true);

        // Image types first show the type icon as a placeholder, then load the real thumbnail in
        // the background. A local file is first turned into a content URI through the FileProvider
        // authority.
        switch (dt) {
            case BMP:
            case GIF:
            case PNG:
            case JPEG:
                mThumb.setImageResource(resId);
                if (file == null) {
                    loadImage(uri);
                } else {
                    uri = FileProvider.getUriForFile(getContext(),
                            "com.ralvadex.cloak.fileProvider", file);

                    loadImage(uri);
                }
                break;
            default:
                mThumb.setImageResource(resId);
                break;
        }

        long size = file == null ? 0 : file.length();

        // For a content URI the name and size come from the provider's OpenableColumns. If the
        // query fails or returns no row, the method returns before setting the description.
        if (file == null) {
            if (uri == null) {
                return; // nothing to do
            }

            Cursor c = cr.query(uri, null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                ResourceUtil.tryClose(c);
                return; // all kinds of failure
            }

            int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int szIdx = c.getColumnIndex(OpenableColumns.SIZE);
            mName.setText(c.getString(idx));
            mPath.setText("");
            // The provider's display name becomes fileName and is pushed to the activity.
            fileName = c.getString(idx);
            CloakShareActivity activity = (CloakShareActivity)getActivity();
            activity.setFileName(fileName);

            size = c.getLong(szIdx);

            ResourceUtil.tryClose(c);
        }

        StringBuilder sb = new StringBuilder();

        // Last-modified time is only known for a real file, so it is omitted for URIs.
        if (file != null) {
            sb.append(context.getString(R.string.last_modified)).append(" : ");
            sb.append(TextUtil.getFormattedTime(context, file.lastModified()));
            sb.append(' ');
        }


        sb.append(context.getString(R.string.size)).append(" : ");
        // Shifts the size down by 1024 for each step while it is above 1024, counting units, and
        // the whole part is kept. For example, 3,000,000 bytes goes to 2929 (KB), then to 2 (MB),
        // so it shows "2" with the MB string. Exactly 1024 stays "1024" bytes.
        long sz = size;
        int szType = 1;
        for (; sz > 1024; sz >>= 10) {
            ++szType;
        }

        sb.append(sz);
        switch (szType) {
            case 1:
                sb.append(context.getString(R.string.size_bytes));
                break;
            case 2:
                sb.append(context.getString(R.string.size_kb));
                break;
            case 3:
                sb.append(context.getString(R.string.size_mb));
                break;
            case 4:
                sb.append(context.getString(R.string.size_gb));
                break;
            case 5:
                sb.append(context.getString(R.string.size_tb));
                break;
            case 6:
                sb.append(context.getString(R.string.size_pb));
                break;
        }

        mDescription.setText(sb.toString());
    }

    /**
     * Asks for a bitmap whose longest side is 300 dp in pixels. At density 2.0 that is 600 px.
     */
    private void loadImage(Uri uri) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( dm );

        Bundle args = new Bundle();
        args.putInt("arg_longest", (int)(dm.density * 300.0F));
        args.putParcelable("uri", uri);

        LoaderManager lm = LoaderManager.getInstance(this);
        // initLoader would keep an existing loader with its old arguments, so an existing loader
        // is restarted to pick up the new URI.
        if (lm.getLoader(LOADER_IMAGE) == null) {
            lm.initLoader(LOADER_IMAGE, args, this);
        } else {
            lm.restartLoader(LOADER_IMAGE, args, this);
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Show or hide cloak or share options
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

    /**
     * Button clicks based on the section and the interaction
     */
    @Override
    public void onClick(View v) {

        CloakShareActivity activity = (CloakShareActivity) getActivity();

        switch (v.getId()) {
            // Cloak-and-share swaps to the recipient-type buttons; Cancel swaps back. Cloak alone
            // starts cloaking with no recipients.
            case R.id.bt_cloak_and_share:
                setCloakOrShareVisible(false);
                break;

            case R.id.bt_cloak:
                activity.initiateCloak(false, null);
                break;

            case R.id.button_company_users:
                Log.d(this.getTag(), "Load Users tapped");
                activity.navigateToUserSelect();
                break;
            case R.id.button_company_groups:
                Log.d(this.getTag(), "Load Groups tapped");
                activity.navigateToGroupSelect();
                break;
            case R.id.button_add_phone_contacts:
                activity.handleContactsPermission(5);
                break;
            case R.id.button_add_email:
                activity.addEmail();
                break;
            case R.id.button_cancel:
                setCloakOrShareVisible(true);
                break;
            case R.id.button_continue_cloak:
                Log.d(LogUtil.getTag(), "Continue Cloak tapped");
                // Duplicates are dropped before the list is handed off. The flag tells the
                // activity whether any recipient remains.
                recipientList = ListUtil.removeDuplicates(recipientList);
                boolean isRecipientsAdded = (recipientList != null && recipientList.size() > 0) ? true : false;
                activity.addSelectedRecipientsThenCloak(isRecipientsAdded, null, recipientList);
                break;
        }
    }


    /**
     * Creates the loader for the thumbnail image.
     */

    @Override
    public Loader<Bitmap> onCreateLoader(int loaderId, Bundle args) {
        Uri uri = args.getParcelable("uri");
        // A missing URI yields no loader, so the placeholder icon stays.
        return uri == null ? null : new ImageLoader(getActivity(), uri, args.getInt("arg_longest"));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A null bitmap leaves the placeholder type icon in place.
        if (bitmap != null) {
            mThumb.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    /**
     * Adds the id of each selected pair, then refreshes even for a null or empty selection, which
     * still reveals the selected-recipients section.
     */
    public void showRecipientsAdded(List<IdNamePair> selectedIds) {
        //set text prompt or recipient selection
        Log.d(LogUtil.getTag(), "showRecipientsAdded");
        if (selectedIds != null && !selectedIds.isEmpty()) {
            for (IdNamePair pair : selectedIds) {
                Log.d(LogUtil.getTag(), "user: " + pair.id);
                addToRecipientList(pair.id);
            }

        }
        refreshRecipientList();


    }

    public void startAddCompanyUserRecipients(Intent intent) {
        String userId = intent.getStringExtra("ex_company_user_id");
        Log.d(LogUtil.getTag(), "Selected company user id: " + userId);
        // A null or empty id is ignored by addToRecipientList, but the list is still refreshed.
        addToRecipientList(userId);
        refreshRecipientList();
    }

    public void startAddCompanyGroupRecipients(Intent intent) {
        // -1 is used when the extra is missing.
        Long groupDbId = intent.getLongExtra("ex_company_group_db_id", -1);
        Log.d(LogUtil.getTag(), "Selected company group local db id: " + groupDbId);
        Group group = Groups.find(getContext(), groupDbId);
        // Every member's email is added only when the group and its groupId resolve. The list is
        // refreshed only if the group has at least one member.
        if (group != null && group.groupId != null && !TextUtil.isEmpty( group.groupId.toString() ) ) {
            List<GroupMember> members = GroupMembers.list(getContext(), group.groupId.toString());

            if (members.size() > 0) {
                for (GroupMember groupMember : members) {
                    String id =  groupMember.email.get();
                    Log.d(LogUtil.getTag(), "Member: " + id);
                    addToRecipientList(id);
                }
                refreshRecipientList();
            }
        }
    }

    private void setSelectedListText() {

        if (recipientList.size() > 0) {
            mSelectedListText.setText(R.string.authorized_for);
        } else {
            mSelectedListText.setText(R.string.hint_auth);
        }

    }

    /**
     * Sizes the list to the total height of all its rows so it shows them all at once. Each row is
     * measured unconstrained, and one divider is added between each pair of rows. For example,
     * padding 8, three 48 px rows and a 1 px divider give 8 + 144 + 2 = 154.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        if (recipientListAdapter == null) {
            return;
        }
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < recipientListAdapter.getCount(); i++) {
            View listItem = recipientListAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            Log.d(LogUtil.getTag(), "total height: " + totalHeight);

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, recipientListAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void addToRecipientList(String item) {
        boolean isExist;
        if (item != null && !item.isEmpty()) {
            String itemLower = item.toLowerCase(Locale.ROOT);
            isExist = recipientList.contains(itemLower);
            if (!isExist) {
                recipientList.add(itemLower);
            }
        }

    }

    /**
     * Updates the hint text, reveals the selected-recipients section, redraws the rows and then
     * resizes the list to fit them.
     */
    public void refreshRecipientList() {
        setSelectedListText();
        selectedContacts.setVisibility(View.VISIBLE);
        recipientListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(recipientsListView);
    }

    /**
     * Does not resize the list; the item-click handler does that after calling this.
     */
    private void removeRecipientFromList(String item) {
        recipientList.remove(item);
        recipientListAdapter.notifyDataSetChanged();
        setSelectedListText();
    }


    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getRecipientList() {
        return recipientList;
    }
}
