/*
 * Runs the chat screen for one stored group. onCreate reads the group's database id from the
 * launching intent and loads the group. It copies the group's type and server id into the shared
 * state fields that every send path reads, then wires the message field and the send, attach and
 * camera buttons. Text goes out through sendTextChat. Picked files and camera photos pass the size
 * check in attachmentLimitExceeded before sendChatAttachment classifies them and starts the send
 * operation. Responses come back through the @ResponseHandler methods, where a chat refresh
 * triggers a member reload that then refreshes the message list.
 */
package com.ralvadex.cloak.chat.widget;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.ChatMainFragment;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.ui.GroupInfoActivity;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.enumeration.UserGroupRole;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.service.model.LoadGroupMembersInput;
import com.ralvadex.service.model.LoadGroupMembersOutput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.service.model.SendChatInput;
import com.ralvadex.service.model.SendChatOutput;
import com.ralvadex.service.module.UploadFileProcessor;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.DataHandler;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.helper.FileHelper;
import com.ralvadex.ui.helper.MediaHelper;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements DataHandler so a chosen file Uri can be handed back through onDataReceived, and the
 * edit-contact listener so a new name can update the action bar title.
 */
public class ChatActivity extends CloakActivity implements DataHandler, EditContactDialog.OnFragmentInteractionListener {

    /**
     * Compared against the file length divided by 1024, so files up to 100000 whole kilobytes pass
     * for accounts without a subscription; being public, static and non-final, the value can be
     * reassigned from anywhere.
     */
    public static int FREE_MAX_ATTACHMENT_SIZE_IN_KB = 100000;
    /**
     * Used instead of the free limit for accounts that attachmentLimitExceeded treats as
     * subscribers.
     */
    public static int SUBSCRIBER_MAX_ATTACHMENT_SIZE_IN_KB = 1000000;
    /**
     * Message list fragment declared in the layout; search, member refreshes and the group
     * hand-off all go through it, so it must be set before any of them run.
     */
    private MessagesFragment fragment = null;
    /**
     * Adapter taken from the fragment; it is only checked for null before the search loader is
     * restarted.
     */
    private SimpleCursorAdapter scAdapter;
    /**
     * Local database id of the group, kept so the group can be reloaded when the group-info screen
     * returns.
     */
    private Long id;
    private Group group;
    /**
     * Member count, set only in onPrepareOptionsMenu; until that runs it stays 0, which is what
     * updatePageTitle sees when onCreate calls it.
     */
    private int groupSize;
    /**
     * Absolute path of the temporary file handed to the camera app; onActivityResult turns it back
     * into a content Uri once the capture succeeds.
     */
    private String mCurrentPhotoPath;
    /**
     * Request code for the camera capture result; it is distinct from 2, used for the camera
     * permission, and 500, used for the group-info screen.
     */
    static final int REQUEST_TAKE_PHOTO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Intent i = getIntent();
        // Without the group database id there is nothing to show, so the screen closes; the return
        // keeps the rest of onCreate from running on a finishing activity.
        if(i == null || !i.hasExtra("ex_personal_group_db_id")) {
            Log.w(LogUtil.getTag(), "No input group id. Don't know what to do.");
            finish();
            return;
        }

        id = i.getLongExtra("ex_personal_group_db_id", -1);
        // Groups.find maps the database id to a Group; a missing row also closes the screen.
        group = Groups.find(this, id);
        if(group == null) {
            Log.w(LogUtil.getTag(), "Unable to find personal group with id: " + id);
            finish();
            return;
        }

        // The send paths read the group type and server id from this shared state rather than from
        // the group field, so both must be set before any send control can fire.
        state.setFieldValue("ex_group_type", group.groupType.get());
        state.setFieldValue("ex_group_id", group.groupId.get());

        // The fragment comes from the layout, so it exists after setContentView; it is given the
        // group before its adapter is taken for search.
        fragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.msg_list);
        fragment.setGroup(group);
        scAdapter = fragment.getAdapter();

        // Get EditText field
        EditText msgEdit = (EditText) findViewById(R.id.msg_edit);

        // Set attach press event
        ImageButton attachButn = (ImageButton)findViewById(R.id.btn_attach);

        ImageButton sendButn = (ImageButton)findViewById(R.id.btn_send);

        ImageButton camButn = (ImageButton)findViewById(R.id.btn_capture_image);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LogUtil.getTag(), "floating button tapped");
            }
        });

        // Do not allow default focus on send button
        msgEdit.clearFocus();

        // Set [ENTER] key press event
        msgEdit.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Return false when action up is not happen.
                        if (null != event && !(actionId == EditorInfo.IME_ACTION_SEND && event.getAction() == KeyEvent.ACTION_UP))
                            return false;

                        // The trimmed text may be empty; sendTextChat then drops it, but the field
                        // is still cleared.
                        String text = TextUtil.trimText(msgEdit);

                        send(text);
                        msgEdit.setText("");
                        return true;
                    }
                }
        );

        // Click on attach button
        attachButn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results of the picker are routed back through FileHelper in onActivityResult and
                // onRequestPermissionsResult.
                FileHelper.chooseFile(ChatActivity.this);
            }
        });

        // Click on send button
        sendButn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = TextUtil.trimText(msgEdit);

                send(text);
                msgEdit.setText("");
            }
        });

        //camera button listener
        camButn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogUtil.getTag(), "taking photo");
                // The camera permission is checked on every tap; when it is missing it is
                // requested with code 2, and onRequestPermissionsResult resumes the capture once
                // it is granted.
                int permissionCheck = ContextCompat.checkSelfPermission(ChatActivity.this,
                        Manifest.permission.CAMERA);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChatActivity.this,
                            new String[] { Manifest.permission.CAMERA }, 2);
                } else {
                    // The permission is already held, so the capture starts directly.
                    takePhotoAfterPermission();
                }
            }
        });

        // Runs last so the title code sees the loaded group; groupSize is still 0 at this point.
        updatePageTitle(group.displayName.get(), group.groupType.get());
    }

    private void takePhotoAfterPermission() {
        // Even with the permission granted, a device without a camera gets a toast instead of the
        // capture intent.
        if (getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            dispatchTakePictureIntent();
        } else {
            Dialogs.showToast(this, R.string.err_camera_permission_needed);
        }
    }

    /**
     * Starts the capture only when some activity can handle ACTION_IMAGE_CAPTURE and a target file
     * could be created; if either fails, nothing is launched and no result comes back.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(LogUtil.getTag(), "Error taking photo.", ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app receives a content Uri from the FileProvider rather than a raw
                // file path; onActivityResult must rebuild it with the same authority string.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.ralvadex.cloak.fileProvider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Names the file from the current time in yyyyMMdd_HHmmss form; createTempFile appends a
     * unique number, so two captures in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If the app-specific pictures directory is unavailable and this is null, createTempFile
        // falls back to the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Stored as a side effect because the camera result intent is not read for the path;
        // onActivityResult relies on this field instead.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dialog clicks are only logged; no tag leads to any action.
     */
    @Override
    public void onClick(BaseDialog dialog, int which) {
        Log.d(LogUtil.getTag(), "Click event received from dialog.");

        // Get dialog tag
        String tag = dialog.getDialogTag();

        Log.d(LogUtil.getTag(), "Has base dialog with tag: " + tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(LogUtil.getTag(), "In ChatActivity onCreateOptionsMenu");

        //inflate the menu items
        getMenuInflater().inflate(R.menu.chat, menu);

        super.onCreateOptionsMenu(menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.action_chat_search).getActionView();
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        // Reaches the inner text view through the appcompat id so its text and hint can be
        // recolored to the toolbar icon color.
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbarIconColor));
        searchTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.toolbarIconColor));

        searchTextView.setHint(R.string.chat_search_hint);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Each change restarts loader 0 of the fragment with the text under "query", so
                // the list is queried again on every keystroke; returning false keeps the default
                // handling.
                if (scAdapter != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("query", newText);
                    Log.d(LogUtil.getTag(), "chat search query: " + newText);
                    LoaderManager.getInstance(fragment)
                            .restartLoader(0, bundle, fragment);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since results already follow the text as it changes.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false from onPrepareOptionsMenu keeps the menu from being shown.
        if(group == null) {
            Log.e(LogUtil.getTag(), "Unable to start Chat, group is null");
            return false;
        }
        // Members are reloaded every time the menu is prepared, which also updates groupSize for
        // later title updates.
        List<GroupMember> groupMembers = GroupMembers.list(ChatActivity.this.getContext(), group.groupId.get());
        groupSize = groupMembers.size();
        Log.d(LogUtil.getTag(), "Group Type: " + group.groupType.get());
        Log.d(LogUtil.getTag(), "Group Size: " + groupSize);
        for(GroupMember member :groupMembers) {
            Log.d(LogUtil.getTag(), "Group Member: " + member.email.get());
        }

        MenuItem grpInfoItem = menu.findItem(R.id.action_group_info);

        //show appropriate option based on group settings for this contact
        UserCredential userCredential = UserCredential.load(getContext());
        // Looks up the current user's own membership in the group; if there is none, the menu is
        // hidden.
        GroupMember gm = GroupMembers.find(getContext(), group.groupId.get(), userCredential.user.get());
        if (gm == null)
            return false;

        Boolean isAdmin = gm.role.equals(UserGroupRole.ADMIN.toString());
        Log.d(LogUtil.getTag(), "Group role: " + gm.role);
        Log.d(LogUtil.getTag(), "Group Admin?: " + isAdmin);
        Boolean isAcc = GroupType.ACCOUNT == group.groupType.get();
        Log.d(LogUtil.getTag(), "Account Type: " + isAcc);

        //show group info only if caller is admin and group has at least two members
        //or group is account based
        if (isAdmin && (isAcc || (!isAcc && groupSize >=2))) {
            grpInfoItem.setVisible(true);
        } else {
            grpInfoItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through onBackPressed, which also starts the main screen.
                onBackPressed();
                return true;
            case R.id.action_chat_search:
                Log.d(LogUtil.getTag(), "Chat search tapped in activity");

                // Search is driven by the query listener, so this only consumes the tap.
                return true;
            case R.id.action_group_info:
                if(group != null) {
                    Intent i = new Intent(this, GroupInfoActivity.class);
                    i.putExtra("ex_group_id", group.groupId.get());
                    i.putExtra("ex_group_type", group.groupType.get().toString());
                    i.putExtra("ex_group_name", group.name.get());
                    i.putExtra("ex_group_avatar", group.avatar.get());
                    // Request code 500 makes onActivityResult reload the group and the title when
                    // that screen returns.
                    startActivityForResult(i, 500);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditContact(String value) {
        // Update action bar title
        setActionBarTitle(value);
    }

    /**
     * Takes the group type and server id from the state set in onCreate rather than from the group
     * field.
     */
    private void send(final String text) {
        ChatActivity.sendTextChat(this, text, state.getFieldAs("ex_group_type", GroupType.class), state.getFieldAsString("ex_group_id"));
    }

    /**
     * Static so it can be called without this activity; blank text is dropped before any input is
     * built, and the message is then handed to the SEND_CHAT operation.
     */
    public static void sendTextChat(Context ctx, final String text, GroupType grpType, String grpId){

        Log.d(LogUtil.getTag(), "In ChatActivity sendTextChat ctx " + ctx.getClass());
        Log.d(LogUtil.getTag(), "text : " + text);
        Log.d(LogUtil.getTag(), "groupType : " + grpType.toString());
        Log.d(LogUtil.getTag(), "groupId : " + grpId);
        if(TextUtil.isEmpty(text)) {
            Log.d(LogUtil.getTag(), "Text is empty. Skip.");
            return;
        }

        SendChatInput input = new SendChatInput();
        input.groupType.set(grpType);
        input.groupId.set(grpId);
        input.contentType.set(ContentType.TEXT);
        input.text.set(text);

        Log.d(LogUtil.getTag(), "In ChatActivity sendTextChat bf SEND_CHAT");
        // The resulting SendChatOutput is received by handleSendChat.
        ChatOperations.SEND_CHAT.start(ctx, input);
    }

    @Override
    public void onDataReceived(Uri fileUri) {
        processAttachmentSend(fileUri);
    }

    /**
     * Shared by picked files and camera photos: it checks the size limit first and sends only when
     * the check passes.
     */
    public void processAttachmentSend(Uri fileUri) {
        Log.d(LogUtil.getTag(), "File attachment data received: " + fileUri);
        if(attachmentLimitExceeded(this, fileUri)) {
            Dialogs.showToast(this, R.string.max_attachment_size_exceeded);
            return;
        }

        sendChatAttachment(this, fileUri, state.getFieldAs("ex_group_type", GroupType.class),
                state.getFieldAsString("ex_group_id"));
    }

    /**
     * Resolves the Uri to a file path and compares whole kilobytes with the account's limit.
     * Example: a 150 MB file is 153600 KB, above the 100000 KB free limit, so it is rejected; a
     * subscriber's 1000000 KB limit lets it through. If the path does not name an existing file,
     * the check returns false and the attachment is allowed.
     */
    public static boolean attachmentLimitExceeded(Context ctx, Uri fileUri) {
        Log.d(LogUtil.getTag(), "In attachmentLimitExceeded fileUri.getPath " + fileUri.getPath());
        String filePath = FileUtils.getPath(ctx, fileUri);
        Log.d(LogUtil.getTag(), "In attachmentLimitExceeded filePath " + filePath);
        File file = new File(filePath);
        if(file.exists()) {
            String account = UserCredential.load(ctx).account.get();
            Log.d(LogUtil.getTag(), "In attachmentLimitExceeded account: " + account);
            int attachment_limit = FREE_MAX_ATTACHMENT_SIZE_IN_KB;
            // Any non-empty account other than "default" counts as a subscriber.
            if (!TextUtil.isEmpty(account) && !"default".equals(account)) {
                Log.d(LogUtil.getTag(), "In attachmentLimitExceeded subscriber");
                attachment_limit = SUBSCRIBER_MAX_ATTACHMENT_SIZE_IN_KB;
            }

            // Integer division drops the remainder, so a file of 100000 × 1024 + 1023 bytes still
            // counts as 100000 KB and is not over the free limit.
            long sizeInKb = (file.length() / 1024);
            Log.d(LogUtil.getTag(), "In attachmentLimitExceeded sizeInKb " + sizeInKb);
            Log.d(LogUtil.getTag(), "In attachmentLimitExceeded attachment_limit " + attachment_limit);
            if (sizeInKb > attachment_limit) {
                return true;
            }
        }
        return false;
    }

    //CHAT attachment
    public static void sendChatAttachment(Activity ctx, Uri fileUri, GroupType grpType, String grpId) {
        Log.d(LogUtil.getTag(), "In ChatActivity sendChatAttachment ctx " + ctx.getClass());
        Log.d(LogUtil.getTag(), "data : " + fileUri);
        Log.d(LogUtil.getTag(), "groupType : " + grpType.toString());
        Log.d(LogUtil.getTag(), "groupId : " + grpId);

        ContentType type = null;
        try {
            InputInfo input = UploadFileProcessor.getInput(ctx, null, null, null, fileUri, null);
            String mime = input.mime;
            Log.d(LogUtil.getTag(), "MIME string is: " + mime);
            if(ImageUtil.isImage(mime)) {
                type = ContentType.IMAGE;
            } else if(input.mime != null && input.mime.startsWith("application/pdf")) {
                type = ContentType.PDF;
            } else if(FileUtil.isCloakedFile(input)) {
                Log.d(LogUtil.getTag(), "type is CLK");
                type = ContentType.CLK;
            } else if(input.mime != null && input.mime.startsWith("text/plain")){
                type = ContentType.TXT_FILE;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(LogUtil.getTag(), "Attachment type: " + type);
        if(type == null) {
            Dialogs.showToast(ctx, R.string.error_file_type);
            return;
        }

        SendChatInput input = new SendChatInput();
        input.groupType.set(grpType);
        input.groupId.set(grpId);
        input.contentType.set(type);
        // Attachments carry the Uri string in place of text.
        input.uri.set(fileUri.toString());

        Log.d(LogUtil.getTag(), "In ChatActivity sendChatAttachment bf SEND_CHAT");
        ChatOperations.SEND_CHAT.start(ctx, input);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Both helpers see every permission result first, so their own request codes are handled
        // there; the switch below only handles code 2 from the camera button.
        FileHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        MediaHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, "com.ralvadex.cloak.fileProvider");

        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    takePhotoAfterPermission();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both helpers before the codes handled here are checked.
        FileHelper.onActivityResult(this, requestCode, resultCode, data);
        MediaHelper.onActivityResult(this, requestCode, resultCode, data);

        if (requestCode == 500) {//if coming back from group editing, update title in action bar
            // Reloaded by database id so the title reflects any edits; if the row is gone, the
            // chat closes.
            group = Groups.find(this, id);
            if(group == null) {
                Log.w(LogUtil.getTag(), "Unable to find personal group with id: " + id);
                finish();
                return;
            }
            updatePageTitle(group.displayName.get(), group.groupType.get());
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Rebuilds the same FileProvider Uri given to the camera, from the stored path; a
            // cancelled capture skips this branch.
            Uri fileUri = FileProvider.getUriForFile(this,
                    "com.ralvadex.cloak.fileProvider",
                    new File(mCurrentPhotoPath));

            processAttachmentSend(fileUri);

        }
    }

    @ResponseHandler(value= RefreshChatOutput.class)
    public void onChatRefreshed(Intent i, RefreshChatOutput r) {
        Log.d(LogUtil.getTag(), "Has response from refresh chat in ChatActivity: " + r.toString());
        //call group members refresh here
        LoadGroupMembersInput input = new LoadGroupMembersInput();
        ChatOperations.LOAD_GROUP_MEMBERS.start(this, input);
    }

    @ResponseHandler(value= LoadGroupMembersOutput.class)
    public void onGroupMemberRefreshed(Intent i, LoadGroupMembersOutput r) {
        Log.d(LogUtil.getTag(), "Has response from refresh group members: " + r.toString());
        fragment.refresh();
    }

    @ResponseHandler(value= SendChatOutput.class)
    public void handleSendChat(Intent i, SendChatOutput r) {
        Log.d(LogUtil.getTag(), "Has response from send chat: " + r.toString());
        Log.d(LogUtil.getTag(), "completed from send chat: " + r.completed.get());
    }

    @ResponseHandler(value= UpdateFcmTokenResponse.class)
    public void handleFcmTokenUpdate(Intent i, UpdateFcmTokenResponse r) {
        //Intentionally left blank
    }

    /**
     * For personal groups with fewer than 3 members, the title becomes the other member's name
     * from ChatMainFragment.getPersonalUserInfo, or that member's email if the name is empty, or
     * the group's display name if no member is found; other groups keep the given name.
     */
    public void updatePageTitle(String name, GroupType groupType) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setElevation(0);

            if(groupType.equals(GroupType.PERSONAL) && groupSize < 3) {
                GroupMember other_gm = ChatMainFragment.getPersonalUserInfo(this, group.groupId.toString(), name);
                if(other_gm != null) {
                    String cached_name = other_gm.name.get();
                    Log.d(LogUtil.getTag(), "check gm name: " + cached_name);

                    //use name if not empty, otherwise use email
                    if (cached_name != null && !cached_name.isEmpty()) {
                        name = cached_name;
                    } else {
                        name = other_gm.email.get();
                    }
                } else {
                    name = group.getDisplayName(getContext());
                }
            }

            supportActionBar.setTitle(name);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, goBackToMain starts the main screen explicitly instead
        // of relying on the back stack.
        super.onBackPressed();
        goBackToMain();
    }

    public void goBackToMain() {
        Log.d(LogUtil.getTag(), "back pressed in chat activity");
        // Then finishes this activity, so the chat does not stay under the main screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
