package com.ralvadex.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ralvadex.cloak.chat.ChatMainFragment;
import com.ralvadex.cloak.chat.client.ImageViewerActivity;
import com.ralvadex.cloak.chat.client.PDFViewerActivity;
import com.ralvadex.cloak.chat.client.TextViewerActivity;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.chat.widget.MembersListFragment;
import com.ralvadex.cloak.chat.widget.MessagesFragment;
import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.cloak.contact.PersonalGroupActivity;
import com.ralvadex.cloak.service.SyncService;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.GroupInfoActivity;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.ui.TextEntryActivity;
import com.ralvadex.cloak.ui.ViewerActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.widget.LocalLoginActivity;
import com.ralvadex.util.Constants;
import com.ralvadex.util.FileUtil;
import com.ralvadex.ws.client.model.common.UserCredential;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Every screen opens with its layouts and resources found, and each screen added to the first commit
 * works, reached the way the program reaches it.
 */
public class ScreensTest extends AppTestBase {

    private String groupId;

    /** Signs in a member of a company group "Team" of two and opens the chat tab. */
    private MainActivity chatTab(String user) {
        String other = "other-" + user;
        server.addUser(user, "Passw0rd1", "default", "member");
        server.addUser(other, "Passw0rd1", "default", "member");
        Map<String, String> members = new LinkedHashMap<>();
        members.put(user, "admin");
        members.put(other, "member");
        groupId = server.addAccountGroup("default", "Team", members);
        MainActivity main = signIn(user, "Passw0rd1").get();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(MainFragmentPagerAdapter.CHAT_MAIN).select();
        waitFor("the group in the chat list", () -> chatList(main) != null && chatList(main).getCount() == 1);
        return main;
    }

    private static ListView chatList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatMainFragment && f.getView() != null) {
                return ((ChatMainFragment) f).getListView();
            }
        }
        return null;
    }

    private ActivityController<ChatActivity> openChat(MainActivity main) {
        ListView list = chatList(main);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return next(main, ChatActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityOpensWithWhatItIsStartedWith() throws Exception {
        MainActivity main = chatTab("screens@example.com");
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Group group = Groups.find(app, groupId);
        File png = new File(FileUtil.getDocDir(app, "Cloak"), "photo.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, Intent> starts = new HashMap<>();
        starts.put(ChatActivity.class.getName(), new Intent().putExtra("ex_personal_group_db_id", group.id.get()));
        starts.put(GroupInfoActivity.class.getName(), new Intent().putExtra("ex_group_id", groupId)
                .putExtra("ex_group_type", group.groupType.get().toString()).putExtra("ex_group_name", "Team"));
        starts.put(CloakShareActivity.class.getName(), new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        starts.put(ViewerActivity.class.getName(), new Intent().putExtra(CloakConstants.EX_PATH, png.getPath()));
        starts.put(LocalLoginActivity.class.getName(), new Intent().putExtra(Constants.EX_CURRENT_USER, "screens@example.com"));

        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith("com.ralvadex.")) {
                continue; // a library's own screen, started by the library with what it needs
            }
            Intent intent = new Intent(starts.getOrDefault(info.name, new Intent())).setClassName(app, info.name);
            try {
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() == 0 && !screen.isFinishing()) {
                    failed.add(info.name + ": no layout");
                }
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void theChatTabListsTheGroupsOfTheLocalDatabaseAndOpensOne() {
        MainActivity main = chatTab("chat-tab@example.com");
        assertEquals(groupId, Groups.list(main).get(0).groupId.get());
        ListView list = chatList(main);
        assertEquals("Team", ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
        assertFalse(openChat(main).get().isFinishing());
    }

    @Test
    public void groupInfoListsTheMembersStoredForTheGroup() {
        MainActivity main = chatTab("members@example.com");
        ChatActivity chat = openChat(main).get();
        waitFor("the members", () -> GroupMembers.list(chat, groupId).size() == 2);
        shadowOf(chat).clickMenuItem(R.id.action_group_info);
        GroupInfoActivity info = next(chat, GroupInfoActivity.class).get();
        MembersListFragment members = (MembersListFragment) info.getSupportFragmentManager().findFragmentByTag(GroupInfoActivity.GROUP_MEMBER_FRAG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, members.getListAdapter().getCount());
    }

    @Test
    public void eachViewerShowsTheAttachmentOfAMessageSentInTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = openChat(chatTab("viewers@example.com")).get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("UTF-8");

        TextViewerActivity text = openAttachment(chat, "notes.txt", "meet at noon".getBytes("UTF-8"), TextViewerActivity.class);
        assertEquals("meet at noon", text(text, R.id.attachment_text));
        ImageViewerActivity image = openAttachment(chat, "photo.png", png.toByteArray(), ImageViewerActivity.class);
        assertNotNull(((ImageView) image.findViewById(R.id.attachment_image)).getDrawable());
        // PDFView draws through a native library, so here it is enough that the file reached it without an error
        openAttachment(chat, "paper.pdf", pdf, PDFViewerActivity.class);
    }

    /** Sends a file picked from the device in the chat, then taps its message, as a person would. */
    private <T extends Activity> T openAttachment(ChatActivity chat, String name, byte[] content, Class<T> viewer)
            throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        click(chat, R.id.btn_attach);
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String group = groupId;
        waitFor("the attachment sent", () -> sentAttachment(chat, group, name) >= 0);
        ListView list = ((MessagesFragment) chat.getSupportFragmentManager().findFragmentById(R.id.msg_list)).getListView();
        waitFor("the message listed", () -> list.getAdapter().getCount() > 0
                && list.getItemIdAtPosition(list.getAdapter().getCount() - 1) == sentAttachment(chat, group, name));
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, list.getItemIdAtPosition(last));
        T shown = next(chat, viewer).get();
        View progress = shown.findViewById(R.id.attachment_progress);
        waitFor(name + " shown", () -> progress.getVisibility() == View.GONE);
        assertFalse(name, shown.isFinishing());
        assertNotEquals(name, app.getString(R.string.err_loading_attachment), ShadowToast.getTextOfLatestToast());
        return shown;
    }

    /** Local id of the sent message carrying the named file, or -1. */
    private static long sentAttachment(ChatActivity chat, String groupId, String name) {
        for (ChatMessage msg : ChatMessages.list(chat, GroupType.ACCOUNT, groupId)) {
            if (name.equals(msg.contentFileName.get()) && msg.contentFileId.exists() && msg.sendStatus.equals(0)) {
                return msg.id.get();
            }
        }
        return -1;
    }

    @Test
    public void aNoteWrittenFromTheMainScreenGoesOnToBeCloaked() throws Exception {
        server.addUser("note@example.com", "Passw0rd1", "default", "member");
        MainActivity main = signIn("note@example.com", "Passw0rd1").get();
        click(main, R.id.fab);
        ListView tasks = ShadowDialog.getLatestDialog().findViewById(R.id.lv_task);
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        TextEntryActivity entry = next(main, TextEntryActivity.class).get();
        setText(entry, R.id.et_note, "meet at noon");
        shadowOf(entry).clickMenuItem(Menu.FIRST);

        CloakShareActivity share = next(entry, CloakShareActivity.class).get();
        // the file the share screen goes on to cloak, found as it finds it
        File note = new File(FileUtils.getPath(share, share.getIntent().getData()));
        assertEquals("meet at noon", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
        String name = share.getIntent().getStringExtra(CloakShareActivity.EX_FILENAME);
        assertTrue(name, name.startsWith("note"));
        assertEquals(name, text(share, R.id.et_text));
    }

    @Test
    public void signingOutInSettingsSignsTheUserOutOfTheMainScreen() {
        server.addUser("settings@example.com", "Passw0rd1", "default", "member");
        ActivityController<MainActivity> mainController = signIn("settings@example.com", "Passw0rd1");
        MainActivity main = mainController.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        assertEquals("settings@example.com", text(settings, R.id.settings_user));

        click(settings, R.id.settings_sign_out);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing() && isStarted(main, CoverActivity.class));
        mainController.pause().stop().destroy();
        waitFor("the session to end", () -> !UserCredential.current(app).hasSession());
    }

    @Test
    public void theContactsCheckedInTheListBecomeRecipients() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        server.addUser("contacts@example.com", "Passw0rd1", "default", "member");
        signIn("contacts@example.com", "Passw0rd1");
        ChooseRecipientTypeActivity chooser = Robolectric.buildActivity(ChooseRecipientTypeActivity.class).setup().get();
        click(chooser, R.id.button_add_phone_contacts);
        ShadowActivity.IntentForResult toContacts = shadowOf(chooser).getNextStartedActivityForResult();
        PersonalGroupActivity contacts = Robolectric.buildActivity(PersonalGroupActivity.class, toContacts.intent).setup().get();
        ListView list = contacts.findViewById(android.R.id.list);
        waitFor("the phone contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        click(contacts, R.id.bt_done);
        assertTrue(contacts.isFinishing());

        shadowOf(chooser).receiveResult(toContacts.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        click(chooser, R.id.button_continue_add_recipients);
        assertArrayEquals(new String[] {"ann@example.com", "cy@example.com"},
                shadowOf(chooser).getResultIntent().getStringArrayExtra("ex_selected_recipients"));
    }

    /** The phone's contacts as the host's contacts provider serves them. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] people = {{"Ann", "ann@example.com"}, {"Bo", "bo@example.com"}, {"Cy", "cy@example.com"}};
            for (int i = 0; i < people.length; i++) {
                cursor.addRow(new Object[] {i + 1, i + 1, "key" + i, people[i][0], people[i][1]});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theSyncTheMainScreenRequestsRefreshesTheChat() throws Exception {
        server.addUser("sync@example.com", "Passw0rd1", "default", "member");
        groupId = server.addAccountGroup("default", "Synced", Collections.singletonMap("sync@example.com", "admin"));
        signIn("sync@example.com", "Passw0rd1");
        Account account = new Account(CloakActivity.ACCOUNT, CloakActivity.ACCOUNT_TYPE);
        assertTrue(ShadowContentResolver.getStatus(account, CloakActivity.AUTHORITY).syncRequests > 0);
        runStartedServices();
        assertNull(Groups.find(app, groupId));

        // the system's sync manager binds the sync service and starts a sync on its adapter
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")))
                .startSync(null, CloakActivity.AUTHORITY, account, new Bundle());
        waitFor("the synced group", () -> Groups.find(app, groupId) != null);
    }
}
