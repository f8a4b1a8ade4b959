package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvadex.cloak.chat.ChatMainFragment;
import com.ralvadex.cloak.chat.client.ClkUncloakActivity;
import com.ralvadex.cloak.chat.client.ImageViewerActivity;
import com.ralvadex.cloak.chat.client.PDFViewerActivity;
import com.ralvadex.cloak.chat.client.TextViewerActivity;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.chat.widget.MembersListFragment;
import com.ralvadex.cloak.chat.widget.MessagesFragment;
import com.ralvadex.cloak.service.SyncService;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.GroupInfoActivity;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.common.R;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.query.ResourceKeys;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.service.BaseFcmListenerService;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.ResourceType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The chat jobs, each through the screens a person uses, with two users of the
 * replacement service taking turns on the device. Pushes are taken from the service's queue for
 * the device's FCM token and handed to the app's FCM service, as FCM would deliver them.
 */
public class ChatJobsTest extends AppTestBase {

    private static final String PASSWORD = "Passw0rd1";
    private static final String ACCOUNT = "acme-corp";
    /** The sender id of res/raw/fcm, which FCM puts in "from". */
    private static final String FCM_SENDER = "123456789012";
    private static int run;

    private final String ann = "ann" + (++run) + "@chat.example.com";
    private final String bob = "bob" + run + "@chat.example.com";
    private ActivityController<MainActivity> main;

    /** Shared storage is mounted, as on phones. */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void cloakingForARecipientSendsTheClkInAPersonalChatThatIsMadeOnceAndReused() throws Exception {
        server.addUser(ann, PASSWORD, null, null);
        server.addUser(bob, PASSWORD, null, null);
        as(bob);
        as(ann);
        cloak(file("plan.txt", "Q3 plan"), bob);
        cloak(file("budget.txt", "Q3 budget"), bob);
        ChatMainFragment tab = chatTab();
        waitFor("the chat with bob", () -> find(tab.getListView(), R.id.group_name, bob) >= 0);
        assertEquals(1, tab.getListView().getCount());
        GroupMember self = QueryHelper.list(app, GroupMember.class).stream().filter(m -> ann.equals(m.email.get())).findFirst().get();
        assertEquals("the creator's row is named as in the profile", SettingsManager.getUserProfile(app).name.get(), self.name.get());
        ChatActivity chat = openChat(bob);
        String notice = app.getString(R.string.new_clk_file_notify, ann);
        waitFor("two notices and two files", () -> texts(chat, R.id.message_text).equals(Arrays.asList(notice, "", notice, "")));
        assertTrue(shows(chat, R.id.file_text, "plan.clk", R.string.msg_send_successful));
        assertTrue(shows(chat, R.id.file_text, "budget.clk", R.string.msg_send_successful));
    }

    @Test
    public void theChatTabListsGroupsWithTheNewestMessageAndUnreadCountAndSearchNarrowsAChat() throws Exception {
        team();
        server.addAccountGroup(ACCOUNT, "Ops", members());
        as(bob);
        ChatActivity chat = openChat("Team");
        sendAndWait(chat, "first from bob");
        sendAndWait(chat, "second from bob");

        as(ann);
        ChatMainFragment tab = chatTab();
        waitFor("Team with two unread", () -> "2".equals(groupRow(tab, "Team", R.id.unread_count).getText().toString()));
        assertTrue(groupRow(tab, "Team", R.id.last_message).getText().toString().endsWith(": second from bob"));
        assertEquals("", groupRow(tab, "Ops", R.id.last_message).getText().toString());
        assertEquals(View.GONE, groupRow(tab, "Ops", R.id.unread_count).getVisibility());

        ChatActivity team = openChat("Team");
        waitFor("the conversation", () -> messageList(team).getCount() == 2);
        waitFor("Team read", () -> groupRow(tab, "Team", R.id.unread_count).getVisibility() == View.GONE);
        sendAndWait(team, "hi bob");
        assertEquals(Arrays.asList("first from bob", "second from bob", "hi bob"), texts(team, R.id.message_text));
        // the sender is named once at the start of a run of their messages, never on one's own
        assertEquals(Arrays.asList(bob, "", ""), texts(team, R.id.message_sender));
        SearchView search = (SearchView) shadowOf(team).getOptionsMenu().findItem(R.id.action_chat_search).getActionView();
        search.setQuery("bob", false);
        waitFor("the search", () -> messageList(team).getCount() == 2);
        // a message sent during the search: the list is fed by the search alone
        List<Integer> counts = new ArrayList<>();
        messageList(team).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                counts.add(messageList(team).getAdapter().getCount());
            }
        });
        send(team, "anyone?");
        waitFor("the list reloaded", () -> !counts.isEmpty());
        settle();
        assertEquals(Collections.nCopies(counts.size(), 2), counts);
    }

    @Test
    public void aTextMessageIsSentAndAFailedOneIsResentByATap() throws Exception {
        team();
        as(ann);
        ChatActivity chat = openChat("Team");
        sendAndWait(chat, "hello bob");
        String longText = new String(new char[1025]).replace('\0', 'x');
        sendAndWait(chat, longText);
        assertTrue(newest(chat).contentFileId.exists());

        int port = server.port();
        server.stop();
        try {
            send(chat, "are you there?");
            waitFor("the send to fail", () -> shows(chat, R.id.message_text, "are you there?", R.string.msg_send_failed));
        } finally {
            server.start(port, 0);
        }
        tap(messageList(chat), find(messageList(chat), R.id.message_text, "are you there?"));
        waitFor("the resend", () -> shows(chat, R.id.message_text, "are you there?", R.string.msg_send_successful));
        assertEquals(3, messageList(chat).getCount());
    }

    @Test
    public void aFileAndACameraPhotoAreSentAndAnUnsupportedOrTooLargeFileIsRefused() throws Exception {
        team();
        as(ann);
        ChatActivity chat = openChat("Team");
        pick(chat, file("notes.txt", "Agenda: budget"));
        waitFor("the file sent", () -> shows(chat, R.id.file_text, "notes.txt", R.string.msg_send_successful));
        takePhoto(chat);
        waitFor("the photo sent", () -> messageList(chat).getCount() == 2 && newest(chat).sendStatus.equals(ChatMessage.SEND_SUCCESSFUL));
        assertEquals(ContentType.IMAGE, newest(chat).contentType.get());
        assertTrue(newest(chat).contentThumbnail.exists());
        pick(chat, file("notes.v2.txt", "Agenda v2"));
        waitFor("the file with a dotted name sent", () -> shows(chat, R.id.file_text, "notes.v2.txt", R.string.msg_send_successful));

        pick(chat, file("tools.zip", "PK"));
        assertEquals(chat.getString(R.string.error_file_type), ShadowToast.getTextOfLatestToast());
        File big = file("big.pdf", "");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            sparse.setLength((ChatActivity.SUBSCRIBER_MAX_ATTACHMENT_SIZE_IN_KB + 1) * 1024L);
        }
        pick(chat, big);
        assertEquals(chat.getString(R.string.max_attachment_size_exceeded), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(3, messageList(chat).getCount());
    }

    @Test
    public void theOtherMemberOpensAnImageAPdfATextAndAClkInTheirViewers() throws Exception {
        team();
        as(bob);
        as(ann);
        ChatActivity sent = openChat("Team");
        takePhoto(sent);
        pick(sent, file("report.pdf", "%PDF-1.4\n%%EOF\n"));
        pick(sent, file("notes.txt", "Agenda: budget"));
        settle();
        // the .clk goes to the chat whose members are exactly ann and bob: Team
        cloak(file("plan.txt", "Q3 plan"), bob);
        pick(sent, file("newer.clk", "CLK\0\u0009 of a later format"));
        settle();

        as(bob);
        ChatActivity chat = openChat("Team");
        waitFor("four attachments, the notice and the .clk", () -> messageList(chat).getCount() == 6);
        ImageView image = open(chat, ContentType.IMAGE, ImageViewerActivity.class).findViewById(R.id.attachment_image);
        waitFor("the image", () -> image.getDrawable() != null);
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        // the PDF renderer is native code the JVM lacks: the decrypted bytes reach it, the wait ends
        PDFViewerActivity pdf = open(chat, ContentType.PDF, PDFViewerActivity.class);
        waitFor("the PDF", () -> pdf.findViewById(R.id.attachment_progress).getVisibility() == View.GONE);
        assertNotEquals(app.getString(R.string.err_loading_attachment), ShadowToast.getTextOfLatestToast());
        TextViewerActivity text = open(chat, ContentType.TXT_FILE, TextViewerActivity.class);
        waitFor("the text", () -> "Agenda: budget".equals(text(text, R.id.attachment_text)));
        ClkUncloakActivity clk = open(chat, ContentType.CLK, ClkUncloakActivity.class);
        waitFor("the uncloaked text", () -> "Q3 plan".equals(text(clk, R.id.tv_text)));
        // a .clk of a newer format offers the update, the first time and again
        for (int time = 0; time < 2; time++) {
            tap(messageList(chat), find(messageList(chat), R.id.file_text, "newer.clk"));
            ClkUncloakActivity newer = next(chat, ClkUncloakActivity.class).get();
            waitFor("the update offer", () -> app.getString(R.string.please_update).equals(tagged(newer, CloakConstants.TAG_UNSUPP_CLOAK_FILE)));
        }
    }

    @Test
    public void aPushedMessageIsFetchedNotifiedAndCountedOnTheBadgeButNotNotifiedToItsSender() throws Exception {
        team();
        // a home screen app that shows badges
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        installApp("fr.neamar.kiss", home);
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        for (String action : new String[] {"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter(action));
        }
        as(bob);
        as(ann);
        ChatActivity chat = openChat("Team");
        sendAndWait(chat, "lunch at noon?");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, deliverPushes(ann));
        settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(Arrays.asList("lunch at noon?"), texts(chat, R.id.message_text));

        as(bob);
        ChatMainFragment tab = chatTab();
        assertEquals(1, deliverPushes(bob));
        waitFor("the message listed", () -> groupRow(tab, "Team", R.id.last_message).getText().toString().endsWith(": lunch at noon?"));
        waitFor("one unread", () -> "1".equals(groupRow(tab, "Team", R.id.unread_count).getText().toString()));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.new_msg_notify, ann), posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications.getNotificationChannel(posted.getChannelId()) != null);
        waitFor("the badge", () -> shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("badge_count"))
                .reduce((a, b) -> b).get().getIntExtra("badge_count", -1) == 1);
    }

    @Test
    public void anAdminRenamesAGroupChangesItsPictureSeesItsMembersAndSendsFeedback() throws Exception {
        team();
        as(ann);
        ChatActivity chat = openChat("Team");
        settle();
        chat.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(chat).getOptionsMenu().findItem(R.id.action_group_info).isVisible());
        GroupInfoActivity info = groupInfo(chat);
        ListView members = fragment(info, MembersListFragment.class).getListView();
        assertEquals(2, members.getCount());
        assertTrue(find(members, R.id.tv_email, bob) >= 0);
        click(info, R.id.bt_feedback);
        assertTrue(new Intent(Intent.ACTION_SENDTO, Uri.parse(info.getString(R.string.support_email_uri)))
                .filterEquals(shadowOf(info).getNextStartedActivity()));

        installApp("com.example.gallery", IntentFilter.create(Intent.ACTION_GET_CONTENT, "image/*"));
        // the JVM has no GPU to ask: the cropper is given the texture size a phone's GPU reports
        Field textureSize = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        textureSize.setAccessible(true);
        textureSize.setInt(null, 4096);
        click(info, R.id.avatar);
        File picture = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me.jpg");
        Files.write(picture.toPath(), jpeg());
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ViewGroup crop = info.findViewById(R.id.crop_layout);
        waitFor("the picture to crop", () -> ((CropImageView) crop.getChildAt(0)).getWholeImageRect() != null);
        crop.getChildAt(1).performClick();
        waitFor("the picture saved", info::isFinishing);

        GroupInfoActivity rename = groupInfo(chat);
        setText(rename, R.id.name, "Team Alpha");
        ((TextView) rename.findViewById(R.id.name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the name saved", rename::isFinishing);
        ChatMainFragment tab = chatTab();
        tab.initiateRefresh();
        waitFor("the new name listed", () -> find(tab.getListView(), R.id.group_name, "Team Alpha") >= 0);
        assertTrue(Groups.list(app).get(0).avatar.exists());
    }

    @Test
    public void theSyncThatTheMainScreenRequestsRefreshesTheChats() throws Exception {
        team();
        as(bob);
        sendAndWait(openChat("Team"), "synced?");
        ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(0).select();

        as(ann);
        Account account = new Account(CloakActivity.ACCOUNT, CloakActivity.ACCOUNT_TYPE);
        assertTrue(ShadowContentResolver.getStatus(account, CloakActivity.AUTHORITY).syncRequests > 0);
        assertTrue(Groups.list(app).isEmpty());
        // the system's sync manager binds the app's sync service and runs a sync
        SyncResult[] finished = {null};
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"))).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, CloakActivity.AUTHORITY, account, new Bundle());
        waitFor("the sync", () -> finished[0] != null);
        settle();
        Group team = Groups.list(app).get(0);
        assertEquals("synced?", ChatMessages.findLastSent(app, team.groupType.get(), team.groupId.get()).contentText.get());
        assertEquals(1L, (long) team.newMsgCount.get());
    }

    @Test
    public void eachMessageIsEncryptedWithTheGroupKeyAndItsOwnIdAndAKeyAboutToExpireIsFetchedAgain() throws Exception {
        team();
        as(ann);
        ChatActivity chat = openChat("Team");
        sendAndWait(chat, "the code is 42");
        // the service's copy, as it pushes it to the members' devices
        Map<String, String> first = server.takePushes(token(ann)).get(0);
        ResourceKey key = ResourceKeys.getKey(app, ResourceType.GROUP, first.get("group_id"), first.get("key_id"), true);
        byte[] id = MessageDigest.getInstance("SHA-256").digest(first.get("client_msg_id").getBytes(StandardCharsets.UTF_8));
        byte[] messageKey = key.data.asBytes();
        for (int i = 0; i < messageKey.length; i++) {
            messageKey[i] ^= id[i];
        }
        String text = (String) JsonUtil.fromJson(first.get("data").getBytes(StandardCharsets.UTF_8)).get("text");
        // the text is not carried in clear (a two-character search would match random ciphertext now and then)
        assertFalse(new String(Base64.getDecoder().decode(text), StandardCharsets.ISO_8859_1).contains("the code is 42"));
        assertEquals("the code is 42", new String(AesCipher.cbc().withKey(messageKey).decrypt(Base64.getDecoder().decode(text)).asBytes(), StandardCharsets.UTF_8));

        // a key must outlive the next hour to be used: one that expires sooner is fetched again
        key.expiresAt.set(System.currentTimeMillis() + 59 * 60 * 1000L);
        assertTrue(QueryHelper.save(app, key));
        send(chat, "the code is 42");
        waitFor("the second text sent", () -> messageList(chat).getCount() == 2 && newest(chat).sendStatus.equals(ChatMessage.SEND_SUCCESSFUL));
        Map<String, String> second = server.takePushes(token(ann)).get(0);
        assertNotEquals(first.get("data"), second.get("data"));
        assertTrue(ResourceKeys.getKey(app, ResourceType.GROUP, second.get("group_id"), second.get("key_id"), true).isValid());
    }

    // ------------------------------------------------------------------ users, device, service

    private Map<String, String> members() {
        Map<String, String> members = new LinkedHashMap<>();
        members.put(ann, "admin");
        members.put(bob, "member");
        return members;
    }

    /** Ann (admin) and Bob of a company account, and its group Team of the two. */
    private void team() {
        server.addUser(ann, PASSWORD, ACCOUNT, "admin");
        server.addUser(bob, PASSWORD, ACCOUNT, "member");
        server.addAccountGroup(ACCOUNT, "Team", members());
    }

    /**
     * Signs the current user out (settings, sign out) and the given one in; the device hands the app
     * its FCM token, and the app finishes what it does after sign-in.
     */
    private void as(String email) throws Exception {
        if (main != null) {
            MainActivity old = main.get();
            old.showSettingsScreen();
            Intent settings = shadowOf(old).getNextStartedActivity();
            shadowOf(old).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra(SettingsActivity.RES_SIGN_OUT, true));
            settle();
            main.pause().stop().destroy();
        }
        main = signIn(email, PASSWORD);
        Robolectric.buildService(BaseFcmListenerService.class).create().get().onNewToken(token(email));
        settle();
        assertTrue(server.fcmTokens(email).contains(token(email)));
    }

    private static String token(String email) {
        return "fcm-" + email;
    }

    /** Hands each push queued for the user's device to the app's FCM service, as FCM would; returns how many. */
    private int deliverPushes(String email) {
        BaseFcmListenerService fcm = Robolectric.buildService(BaseFcmListenerService.class).create().get();
        List<Map<String, String>> pushes = server.takePushes(token(email));
        for (Map<String, String> data : pushes) {
            Bundle bundle = new Bundle();
            bundle.putString("from", FCM_SENDER);
            data.forEach(bundle::putString);
            fcm.onMessageReceived(new RemoteMessage(bundle));
        }
        return pushes.size();
    }

    /** Installs an app on the device with an activity for the intents of the filter. */
    private void installApp(String pkg, IntentFilter filter) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** A file in the device's Download folder. */
    private File file(String name, String content) throws IOException {
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(40, 40, 120, 80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ screens

    /** Cloaks a file for a recipient on the cloak screen, as the main screen's file chooser opens it. */
    private void cloak(File file, String recipient) throws Exception {
        Intent intent = CloakShareActivity.Mode.CLOAK_SHARE.getIntent(app).setData(Uri.fromFile(file));
        ActivityController<CloakShareActivity> screen = Robolectric.buildActivity(CloakShareActivity.class, intent).setup();
        CloakShareActivity share = screen.get();
        click(share, R.id.bt_cloak_and_share);
        click(share, R.id.button_add_email);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog email = ShadowDialog.getLatestDialog();
        ((TextView) email.findViewById(R.id.et_text)).setText(recipient);
        email.findViewById(R.id.button_ok).performClick();
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        screen.pause().stop().destroy();
        settle();
    }

    private ChatMainFragment chatTab() {
        ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main.get(), ChatMainFragment.class);
    }

    /** A view of the chat tab's row of the named group. */
    private TextView groupRow(ChatMainFragment tab, String name, int id) {
        int row = find(tab.getListView(), R.id.group_name, name);
        assertTrue("no group " + name, row >= 0);
        return rows(tab.getListView()).get(row).findViewById(id);
    }

    /** Opens the chat tab and the conversation of the named group. */
    private ChatActivity openChat(String name) {
        ChatMainFragment tab = chatTab();
        waitFor("the group " + name, () -> find(tab.getListView(), R.id.group_name, name) >= 0);
        tap(tab.getListView(), find(tab.getListView(), R.id.group_name, name));
        return next(main.get(), ChatActivity.class).get();
    }

    private GroupInfoActivity groupInfo(ChatActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.action_group_info);
        return next(chat, GroupInfoActivity.class).get();
    }

    private static void send(ChatActivity chat, String text) {
        setText(chat, R.id.msg_edit, text);
        click(chat, R.id.btn_send);
    }

    private void sendAndWait(ChatActivity chat, String text) {
        send(chat, text);
        waitFor("the text sent", () -> shows(chat, R.id.message_text, text, R.string.msg_send_successful));
    }

    /** Picks a file to attach, as the system's file picker hands it back. */
    private void pick(ChatActivity chat, File file) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(chat, R.id.btn_attach);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Takes a photo with the device's camera app, which writes a JPEG to the file the app made for it. */
    private void takePhoto(ChatActivity chat) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installApp("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(chat, R.id.btn_capture_image);
        Intent capture = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        Files.write(photos[0].toPath(), jpeg());
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Taps the attachment of this type and opens the viewer the app asks for. */
    private <T extends Activity> T open(ChatActivity chat, ContentType type, Class<T> viewer) {
        ListView list = messageList(chat);
        for (int i = 0; i < list.getCount(); i++) {
            if (type.equals(ChatMessages.find(chat, list.getItemIdAtPosition(i)).contentType.get())) {
                tap(list, i);
                return next(chat, viewer).get();
            }
        }
        throw new AssertionError("no " + type);
    }

    private static ListView messageList(ChatActivity chat) {
        return fragment(chat, MessagesFragment.class).getListView();
    }

    private static ChatMessage newest(ChatActivity chat) {
        ListView list = messageList(chat);
        return ChatMessages.find(chat, list.getItemIdAtPosition(list.getCount() - 1));
    }

    /** What the listed messages show in the view with this id, oldest first ("" when it is hidden). */
    private static List<String> texts(ChatActivity chat, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(messageList(chat))) {
            texts.add(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) : "");
        }
        return texts;
    }

    /** Whether the last message showing the text in the view with this id shows the given status. */
    private static boolean shows(ChatActivity chat, int id, String text, int status) {
        int row = find(messageList(chat), id, text);
        return row >= 0 && chat.getString(status).equals(text(rows(messageList(chat)).get(row), R.id.message_status));
    }

    /** The rows of a list as its adapter draws them. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The position of the last row whose view with this id shows the text, or -1. */
    private static int find(ListView list, int id, String text) {
        List<View> rows = rows(list);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (text(rows.get(i), id).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(ListView list, int position) {
        assertTrue("no row to tap", position >= 0);
        list.performItemClick(rows(list).get(position), position, list.getItemIdAtPosition(position));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
