/*
 * Lets the user build a list of recipient ids or email addresses and return it to the caller. The
 * sources are company users, company groups, phone contact groups or an address typed in a dialog.
 * Each source is another activity or the dialog. Its result comes back through onActivityResult or
 * onClick(BaseDialog) and passes through addToRecipientList, which lowercases and de-duplicates.
 * refreshRecipientList then updates the heading, visibility, rows and list height. recipientList
 * backs both the adapter and the saved instance state, tapping a row fades it out and removes it,
 * and Continue returns the list together with the file path received in the launching intent.
 */
package com.ralvadex.cloak.contact;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.contact.IdNamePair;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChooseRecipientTypeActivity extends CloakActivity implements View.OnClickListener {

    /**
     * Serves as the request code for the contacts permission and also as the value
     * showPhoneContactScreen switches on to open PersonalGroupActivity.
     */
    public static final int PERMISSIONS_REQUEST_CONTACTS_GROUPS = 5;
    /**
     * Bundle key under which recipientList survives activity recreation.
     */
    private static final String SAV_RECIPIENTS = "recipient_list";
    /**
     * Tag given to the email dialog in addEmail and matched in onClick(BaseDialog) to read the
     * typed address.
     */
    static final String TAG_GET_EMAIL = "get_email";
    private String[] emails = new String[]{};
    /**
     * Starts empty. Entries are added and removed on this list directly, never through the
     * adapter.
     */
    private ArrayList<String> recipientList = new ArrayList<String>(Arrays.asList(emails));
    private TextView mSelectedListText;
    private List<String> originalRecipients;
    private ListView recipientsListView;
    private ArrayAdapter<String> recipientListAdapter;
    private LinearLayout selectContactTypes;
    private LinearLayout selectedContacts;
    private Button mContinueAddRecipients;
    private Button mAddCompanyUsers;
    private Button mAddCompanyGroups;
    private Button mAddRecipients;
    private Button mAddEmail;
    private Button mCancel;
    /**
     * Read from the launching intent and handed back unchanged in the result. It is not put in the
     * saved state; onCreate reads it again from the intent.
     */
    private String clkFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clkFilePath = getIntent().getStringExtra("ex_clk_file_path");
        Log.d(LogUtil.getTag(), "clkFilePath: "+clkFilePath);
        setContentView(R.layout.choose_recipient_type);
        // restore before the adapter is bound to the list
        if (savedInstanceState != null && savedInstanceState.containsKey(SAV_RECIPIENTS)) {
            recipientList = savedInstanceState.getStringArrayList(SAV_RECIPIENTS);
        }
        setupWidgets(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(SAV_RECIPIENTS, recipientList);
    }

    private void setupWidgets(Bundle savedInstanceState) {
        selectContactTypes = findViewById(R.id.select_recipients_types_layout);
        selectedContacts = findViewById(R.id.selected_recipients);
        mAddCompanyUsers = findViewById(R.id.button_company_users);
        mAddCompanyGroups = findViewById(R.id.button_company_groups);
        mAddRecipients = findViewById(R.id.button_add_phone_contacts);
        mAddEmail = findViewById(R.id.button_add_email);
        mCancel = findViewById(R.id.button_cancel);
        mAddCompanyUsers.setOnClickListener(this);
        mAddCompanyGroups.setOnClickListener(this);
        mAddRecipients.setOnClickListener(this);
        mAddEmail.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        recipientsListView = (ListView) findViewById(R.id.recipientsListView);

        mContinueAddRecipients = findViewById(R.id.button_continue_add_recipients);
        mContinueAddRecipients.setOnClickListener(this);

        // The adapter is built over recipientList itself, and each change to that list is followed
        // by notifyDataSetChanged so the rows match it.
        recipientListAdapter =
                new ArrayAdapter<String>(this,
                        R.layout.recipient_list_item,
                        R.id.recipient_email, recipientList);
        recipientsListView.setAdapter(recipientListAdapter);
        recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);
                // The row fades over 2000 ms and is removed only when the fade ends. Alpha is
                // reset to 1 because ListView reuses the row view for other items, which would
                // otherwise stay invisible.
                view.animate().setDuration(2000).alpha(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                removeRecipientFromList(item);
                                view.setAlpha(1);
                                setListViewHeightBasedOnChildren(recipientsListView);
                            }
                        });
            }
        });

        mSelectedListText = findViewById(R.id.selectedListText);
        setSelectedListText();
    }

    /**
     * Picks the heading by whether any recipient is listed, so it must run after every add or
     * remove.
     */
    private void setSelectedListText() {
        if (recipientList.size() > 0) {
            mSelectedListText.setText(R.string.authorized_for);
        } else {
            mSelectedListText.setText(R.string.hint_auth);
        }
    }

    /**
     * Removes the first equal entry; entries added through addToRecipientList are unique.
     */
    private void removeRecipientFromList(String item) {
        recipientList.remove(item);
        recipientListAdapter.notifyDataSetChanged();
        setSelectedListText();
    }

    @Override
    public void onClick(View v) {
        // Every button tap hides the soft keyboard before acting.
        hideKeyboard();
        switch (v.getId()) {
            case R.id.button_company_users:
                Log.d(LogUtil.getTag(), "Load Users tapped");
                navigateToUserSelect();
                break;
            case R.id.button_company_groups:
                Log.d(LogUtil.getTag(), "Load Groups tapped");
                navigateToGroupSelect();
                break;
            case R.id.button_add_phone_contacts:
                // Phone contacts need READ_CONTACTS. The same code drives both the permission
                // request and the screen opened afterwards.
                handleContactsPermission(PERMISSIONS_REQUEST_CONTACTS_GROUPS);
                break;
            case R.id.button_add_email:
                addEmail();
                break;
            case R.id.button_continue_add_recipients:
                addSelectedRecipients();
                break;
            case R.id.button_cancel:
                goBack();
            default:
                break;
        }
    }

    /**
     * Returns the recipients as a String array under ex_selected_recipients, together with the
     * file path, and closes. With an empty list it shows a toast and stays open.
     */
    private void addSelectedRecipients() {
        if (this.recipientList.size() > 0) {
            Log.d(LogUtil.getTag(), "Selected Contacts Size: " + recipientList.size());
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArray("ex_selected_recipients", recipientList.toArray(new String[recipientList.size()]));
            intent.putExtras(bundle);
            intent.putExtra("ex_clk_file_path",clkFilePath);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Dialogs.showToast(this, R.string.at_least_one_recipient);
        }
    }

    public void hideKeyboard() {
        Log.d(LogUtil.getTag(), "Hiding keyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void goBack() {
        Log.d(LogUtil.getTag(), "goBack");
        onBackPressed();
        hideKeyboard();
    }

    public void navigateToUserSelect() {
        // Company users need an account that is neither empty nor "default". Otherwise an upgrade
        // toast is shown. The request code is REQ_CHOOSE_COMPANY_USER.
        String user_account = ApiManager.getInstance(getContext()).getCredential().account.get();
        Log.d(LogUtil.getTag(), "User account: " + user_account);
        if (!TextUtil.isEmpty(user_account) && !"default".equals(user_account)) {
            Intent intent = new Intent(this, CompanyUserActivity.class);
            startActivityForResult(intent, CloakConstants.REQ_CHOOSE_COMPANY_USER);
        } else {
            Dialogs.showToast(this, R.string.upgrade_required);
        }
    }

    /**
     * Same account rule as navigateToUserSelect, with request code REQ_CHOOSE_COMPANY_GROUP.
     */
    public void navigateToGroupSelect() {
        String user_account = ApiManager.getInstance(getContext()).getCredential().account.get();
        Log.d(LogUtil.getTag(), "User account: " + user_account);
        if (!TextUtil.isEmpty(user_account) && !"default".equals(user_account)) {
            Intent intent = new Intent(this, CompanyGroupActivity.class);
            startActivityForResult(intent, CloakConstants.REQ_CHOOSE_COMPANY_GROUP);
        } else {
            Dialogs.showToast(this, R.string.upgrade_required);
        }
    }

    /**
     * Only PERMISSIONS_REQUEST_CONTACTS_GROUPS opens a screen, PersonalGroupActivity under
     * REQ_CHOOSE_CONTACT; any other code does nothing.
     */
    private void showPhoneContactScreen(int requestCode) {
        Log.d(LogUtil.getTag(), "showPhoneContactScreen, requestCode:" + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CONTACTS_GROUPS:
                Intent intent = new Intent(this, PersonalGroupActivity.class);
                startActivityForResult(intent, CloakConstants.REQ_CHOOSE_CONTACT);
                break;
            default:
                break;
        }
    }

    public void addEmail() {
        // The text dialog reports its buttons to onClick(BaseDialog), which finds it by
        // TAG_GET_EMAIL. The input type brings up an email keyboard, and any non-empty text is
        // then accepted as a recipient.
        BaseDialog.DialogMode.MODE_TEXT.getDialog(this)
                .setTag(TAG_GET_EMAIL)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .setHint(R.string.enter_email_address)
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .show();
    }

    /**
     * The request codes are those used by the navigation methods. Any result other than RESULT_OK
     * with data is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CloakConstants.REQ_CHOOSE_CONTACT:
                Log.d(LogUtil.getTag(), "Choose contact activity returned");
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<IdNamePair> selected_members = data.getParcelableArrayListExtra("ex_selected_members");
                    showRecipientsAdded(selected_members);
                } else {
                    Log.d(LogUtil.getTag(), "Sharing to user cancelled.");
                }
                break;
            case CloakConstants.REQ_CHOOSE_COMPANY_USER:
                if (resultCode == RESULT_OK && data != null) {
                    startAddCompanyUserRecipients(data);
                } else {
                    Log.d(LogUtil.getTag(), "Sharing to company user cancelled.");
                }
                break;
            case CloakConstants.REQ_CHOOSE_COMPANY_GROUP:
                if (resultCode == RESULT_OK && data != null) {
                    startAddCompanyGroupRecipients(data);
                } else {
                    Log.d(LogUtil.getTag(), "Sharing to company group cancelled.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds each member's id, then refreshes even when members is null or empty, which still makes
     * the selected section visible.
     */
    private void showRecipientsAdded(List<IdNamePair> members) {
        Log.d(LogUtil.getTag(), "showRecipientsAdded");


        if (members != null && !members.isEmpty()) {
            for (IdNamePair idNamePair : members) {
                Log.d(LogUtil.getTag(), "user: " + idNamePair.id);
                addToRecipientList(idNamePair.id);
            }
        }
        refreshRecipientList();
    }

    /**
     * A missing or empty ex_company_user_id adds nothing, yet the list is still refreshed.
     */
    private void startAddCompanyUserRecipients(Intent data) {
        String company_user_id = data.getStringExtra("ex_company_user_id");
        Log.d(LogUtil.getTag(), "Selected company user id: " + company_user_id);
        addToRecipientList(company_user_id);
        refreshRecipientList();
    }

    /**
     * The result carries a local database row id, with -1 when the extra is absent. The group is
     * loaded by that id, then its members by the group's groupId as a string, and each member's
     * email is added. If the group is missing, has no groupId or has no members, nothing changes
     * and no message is shown.
     */
    private void startAddCompanyGroupRecipients(Intent data) {
        Long company_group_id = data.getLongExtra("ex_company_group_db_id", -1);
        Log.d(LogUtil.getTag(), "Selected company group local db id: " + company_group_id);
        Group group = Groups.find(getContext(), company_group_id);
        if (group != null && group.groupId != null && !TextUtil.isEmpty(group.groupId.toString())) {
            List<GroupMember> members = GroupMembers.list(getContext(), group.groupId.toString());
            if (members.size() > 0)
            {
                for (GroupMember member : members) {
                    String memberEmail = member.email.get();
                    Log.d(LogUtil.getTag(), "Member: " + memberEmail);
                    addToRecipientList(memberEmail);
                }
                refreshRecipientList();
            }
        }
    }

    @Override
    public void onClick(BaseDialog dialog, int which) {
        Log.d(LogUtil.getTag(), "In TextEntryActivity, onClick");

        // For TAG_GET_EMAIL the text is added only on the positive button, and the dialogs are
        // dismissed whichever button was pressed.
        if (dialog != null && dialog.getDialog() == dialog.getDialog()) {
            String tag = dialog.getDialogTag();
            Log.d(LogUtil.getTag(), "tag: " + tag);
            if (tag.equals(TAG_GET_EMAIL)) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.d(LogUtil.getTag(), "email entered "+dialog.getText());
                    addToRecipientList(dialog.getText());
                    refreshRecipientList();
                }
                Dialogs.dismissDialogs(this);
            }
            // TAG_EXIT dismisses the dialog and closes the activity. Every other tag, the email
            // dialog included, only dismisses the base dialog.
            if (tag.equals(CloakConstants.TAG_EXIT)) {
                dismissBaseDialog();
                finish();
            } else {
                dismissBaseDialog();
            }
        }
    }

    /**
     * When READ_CONTACTS is already granted the screen opens at once. Otherwise the system asks,
     * and onRequestPermissionsResult continues with the same request code.
     */
    public void handleContactsPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Log.d(LogUtil.getTag(), "No permission for contacts, ask user for perms");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    requestCode);
        } else {
            //already have permission
            Log.d(LogUtil.getTag(), "Have permission, showPhoneContactsScreen");
            showPhoneContactScreen(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denied or cancelled request ends here with no screen and no message.
            case PERMISSIONS_REQUEST_CONTACTS_GROUPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPhoneContactScreen(PERMISSIONS_REQUEST_CONTACTS_GROUPS);
                }
                return;
            }
        }
    }

    /**
     * Sets the list's height to fit every row, so it shows all recipients without scrolling on its
     * own. measure(0, 0) passes UNSPECIFIED specs, which gives each row its natural height.
     * Example: three rows of 48 px, padding of 8 at top and bottom and a 1 px divider give 16 +
     * 144 + 2 × 1 = 162. The method does nothing before the adapter exists.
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
        if (user_id != null && !user_id.isEmpty()) {
            user_id = user_id.toLowerCase(Locale.ROOT);
            if (!recipientList.contains(user_id)) {
                recipientList.add(user_id);
            }
        }
    }

    /**
     * Makes the selected section visible, and nothing in this activity hides it again. It then
     * updates the heading, rows and height after any addition.
     */
    private void refreshRecipientList() {
        setSelectedListText();
        selectedContacts.setVisibility(View.VISIBLE);
        recipientListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(recipientsListView);
    }
}
