/*
 * Lets the user rename a group, replace its avatar through an image picker and cropper, and see
 * its members in a fragment. onCreate reads the group id, type and name from the launching intent
 * and finishes early if any of them is missing. setupViews then binds the name field, the avatar
 * and the crop views, and adds the members fragment unless one is already attached. A name change
 * is sent through UpdateGroupTask on a keyboard action or on back. A finished crop is shown and
 * sent through the same task together with the current name text. The crop view's listeners are
 * set in onStart and cleared in onStop, and ImageCrop receives activity results, permission
 * results and instance state.
 */
package com.ralvadex.cloak.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.canhub.cropper.CropImageView;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.widget.MembersListFragment;
import com.ralvadex.cloak.chat.widget.UpdateGroupTask;
import com.ralvadex.cloak.ui.widget.ImageCrop;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.contact.ContactsListFragment;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

/**
 * Activity to edit the group information like changing the group name
 * and avatar, and to show the group members.
 */
public class GroupInfoActivity extends CloakActivity
implements
        View.OnClickListener, CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener, ContactsListFragment.OnContactsInteractionListener {

    /**
     * Tag used to look up the members fragment, so a recreated activity reuses the restored
     * fragment instead of adding a second one.
     */
    public static final String GROUP_MEMBER_FRAG = "group_members_frag";
    private static final String FRAG_ADD_NEW_MEMBER  = "add_new_member_frag";
    /**
     * Permission results with this request code are ignored here; every other request code is
     * passed on to ImageCrop.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_CONTACTS = 10;

    private String groupId;
    private GroupType groupType;
    private String groupName;
    private TextView mName;
    private ImageView avatar;
    private String groupAvatar;
    private ImageCrop imageCrop;
    private LinearLayout cropLayout;
    private FrameLayout imageLayout;
    private CropImageView mCropImageView;
    private Fragment fragGM;
    private String recipientEmail;
    private String recipientName;
    private Uri mContactUri;
    ContactsListFragment mNewMemberFragment = null;
    private LinearLayout groupProfileSection;
    /**
     * Holds the last successful crop result; set in onCropImageComplete.
     */
    Bitmap croppedImage;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_group_info);

        Intent intent = getIntent();
        // The group id is required because both the members fragment and every UpdateGroupTask
        // depend on it.
        if (intent != null && intent.hasExtra("ex_group_id")) {
            this.groupId = intent.getStringExtra("ex_group_id");
        } else {
            Log.w(LogUtil.getTag(), "No input group id. Don't know what to do.");
            finish();
            return;
        }

        if (intent != null && intent.hasExtra("ex_group_type")) {
            // valueOf throws if the extra is not exactly the name of a GroupType constant, so a
            // bad value crashes onCreate instead of taking the finish branch.
            this.groupType = GroupType.valueOf(intent.getStringExtra("ex_group_type"));
        } else {
            Log.w(LogUtil.getTag(), "No input group type. Don't know what to do.");
            finish();
            return;
        }

        // The intent is non-null at this point, because both earlier branches return when it is
        // null.
        if (intent.hasExtra("ex_group_name")) {
            this.groupName = intent.getStringExtra("ex_group_name");
        } else {
            Log.w(LogUtil.getTag(), "No input group name. Don't know what to do.");
            finish();
            return;
        }

        // The avatar is optional; when it is null or empty, setupViews leaves the layout's default
        // image in place.
        groupAvatar = intent.getStringExtra("ex_group_avatar");

        setupActionBar();
        setupViews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends an update only when the field is non-empty and differs from groupName, which still
     * holds the name from the launching intent.
     */
    private void saveGroupName() {
        String newName = mName.getText().toString();
        if(!TextUtil.isEmpty(newName) && !newName.equals(groupName)){
            // exec update group name
            newName = mName.getText().toString();
            new UpdateGroupTask(this, groupId, newName, null).execute();
        }
    }

    private void setupViews() {
        mName = (TextView)findViewById(R.id.name);
        mName.setText(groupName);
        mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Proceeds on a SEARCH or DONE action, or on an Enter key-down; any other event
                // returns false so the default editor handling runs. Unlike saveGroupName, this
                // path sends the text without checking whether it is empty or unchanged.
                if (actionId != EditorInfo.IME_ACTION_SEARCH &&
                        actionId != EditorInfo.IME_ACTION_DONE &&
                        (event == null || event.getAction() != KeyEvent.ACTION_DOWN ||
                        event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {

                    return false;
                }
                String newName = mName.getText().toString();
                new UpdateGroupTask(GroupInfoActivity.this, groupId, newName, null).execute();
                return true;
            }
        });

        avatar = (ImageView) findViewById(R.id.avatar);
        if (!TextUtil.isEmpty(groupAvatar)) {
            ImageUtil.setOriginalAvatarStrIntoImageView(this, groupAvatar, avatar);
        }

        imageLayout = (FrameLayout) findViewById(R.id.avatar_layout);
        cropLayout = (LinearLayout) findViewById(R.id.crop_layout);
        mCropImageView = (CropImageView) findViewById(R.id.CropImageView);
        // Starts on the avatar view with the cropper hidden. ImageCrop receives both layouts and
        // switches between them.
        imageLayout.setVisibility(View.VISIBLE);
        cropLayout.setVisibility(View.GONE);
        imageCrop = new ImageCrop(this, imageLayout, cropLayout, mCropImageView);
        // add the members list fragment
        FragmentManager fm = this.getSupportFragmentManager();
        fragGM = fm.findFragmentByTag(GROUP_MEMBER_FRAG);

        Log.d(LogUtil.getTag(),"In setupViews");
        // After recreation the fragment manager has already restored the fragment under
        // GROUP_MEMBER_FRAG, so a new one is added only on the first creation.
        if (fragGM == null) {
            Log.d(LogUtil.getTag(),"In setupView, adding MemberListFrag");
            FragmentTransaction ft = fm.beginTransaction();
            Bundle bundle = new Bundle();
            //pass group id to the fragment via bundle
            bundle.putString("ex_group_id", groupId);
            fragGM = new MembersListFragment();
            fragGM.setArguments(bundle);

            ft.add(R.id.frame_members, fragGM, GROUP_MEMBER_FRAG);
            ft.commit();
        }
        // Shown or hidden through toggleSectionVisibility.
        groupProfileSection = (LinearLayout) findViewById(R.id.group_profile_section);
    }

    public void onLoadImageClick(View view) {
        // Request code 200 comes back through onActivityResult, which passes every result to
        // ImageCrop.
        startActivityForResult(imageCrop.getPickImageChooserIntent(), 200);
    }

    /**
     * Crop the image and set it back to the cropping view.
     */
    public void onCropImageClick(View view) {
        // Crops asynchronously to JPEG at quality 90, resized to fit inside ImageCrop.cropWidth by
        // cropHeight with the aspect ratio kept. The result reaches onCropImageComplete only while
        // the listener set in onStart is registered.
        mCropImageView.croppedImageAsync(Bitmap.CompressFormat.JPEG, 90, ImageCrop.cropWidth, ImageCrop.cropHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        Log.d(LogUtil.getTag(), "back from: "+requestCode+" result ok? "+resultCode);

        // Every request code is forwarded, not only 200.
        imageCrop.onActivityResultHandler(requestCode, resultCode, result);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_PHONE_CONTACTS:
                // These results return without reaching ImageCrop.
                return;
            default:
                imageCrop.onRequestPermissionsResultHandler(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_feedback) {
            // ACTION_SENDTO with the support mail URI opens a mail app addressed to that URI.
            Intent sendMail = new Intent(Intent.ACTION_SENDTO)
                    .setData(Uri.parse(getString(R.string.support_email_uri)));
            startActivity(sendMail);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ImageCrop writes its state into the same bundle, and onRestoreInstanceState reads it
        // back from there.
        imageCrop.onSaveInstanceStateHandler(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        imageCrop.onRestoreInstanceStateHandler(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the listeners in onStop means an image load or crop that finishes while the
        // activity is stopped is not delivered to it.
        mCropImageView.setOnSetImageUriCompleteListener(null);
        mCropImageView.setOnCropImageCompleteListener(null);
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
            Toast.makeText(this, "Image load successful", Toast.LENGTH_LONG).show();
        } else {
            Log.e(LogUtil.getTag(), "Failed to load image by URI", error);
            Toast.makeText(this, "Image load failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() == null) {
            // The same bitmap is shown in the crop view and in the avatar, and then uploaded.
            croppedImage = result.getBitmap();

            CropImageView imageView = (CropImageView) findViewById(R.id.CropImageView);
            imageView.setImageBitmap(croppedImage);
            avatar.setImageBitmap(croppedImage);

            // Switches back from the crop layout to the avatar layout.
            imageLayout.setVisibility(View.VISIBLE);
            cropLayout.setVisibility(View.GONE);

            uploadAvatar(croppedImage);
        } else {
            Log.e(LogUtil.getTag(), "Failed to crop image", result.getError());
            Toast.makeText(this, "Image crop failed: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void uploadAvatar(Bitmap bitmap) {
        // The name sent with the avatar is the current field text, which may be an edit that has
        // not been saved yet.
        String name = mName.getText().toString();
        Log.d(LogUtil.getTag(), "name bf upload avatar: "+name);
        new UpdateGroupTask(this, groupId, name, bitmap).execute();

    }

    /**
     * The Boolean is unboxed, so a null argument throws. onBackPressed always restores the section
     * to visible.
     */
    public void toggleSectionVisibility(Boolean status){
        if(status) {this.groupProfileSection.setVisibility(View.VISIBLE);}
        else {this.groupProfileSection.setVisibility(View.GONE);}
    }


    @Override
    public void onClick(BaseDialog dialog, int which) {
        Log.d(LogUtil.getTag(), "Click event received from dialog.");

        // The tag is only logged; no dialog action is taken.
        String dialogTag = dialog.getDialogTag();
        Log.d(LogUtil.getTag(), "Has base dialog with tag: " + dialogTag);

    }

    public String getGroupId(){ return this.groupId; }

    @Override
    public void onContactSelected(Uri contactUri, Integer key, String userName, String emailAdd) {
        Log.d(LogUtil.getTag(), "Selected contactUri:" + contactUri);
        Log.d(LogUtil.getTag(), "Selected key:" + key);
        Log.d(LogUtil.getTag(), "Selected name:" + userName);
        Log.d(LogUtil.getTag(), "Selected email:" + emailAdd);

        // The recipient is stored even when the email is invalid; the toast is the only reaction
        // to an invalid address.
        recipientEmail = emailAdd;
        recipientName = userName;

        if(TextUtil.isEmpty(emailAdd) || !TextUtil.isValidEmail(emailAdd)){
            Dialogs.showToast(this, R.string.invalid_user_email);
        }

    }

    @Override
    public void onAddEmailTapped(String emailAdd) {
        if(TextUtil.isEmpty(emailAdd) || !TextUtil.isValidEmail(emailAdd)) {
            Dialogs.showToast(this, R.string.invalid_user_email);
        }
        else{
            // A manually typed address has no contact name, so the name is reset to empty.
            recipientName = "";
            recipientEmail = emailAdd;
            Log.d(LogUtil.getTag(),"Personal user email: "+recipientEmail+" user name: "+recipientName+" entered.");
        }
    }

    @Override
    public void onSelectionCleared() {
    }

    @Override
    public void onBackPressed() {
        // The name is saved and the section shown again before super, which may pop a fragment or
        // finish the activity.
        saveGroupName();
        toggleSectionVisibility(true);
        super.onBackPressed();
    }

    @Override
    public void onCancel(BaseDialog dialog) {
    }
}
