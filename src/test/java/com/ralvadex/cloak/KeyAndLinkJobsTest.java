/*
 * Robolectric tests of key requests and shared links, played by two users who take turns on one
 * device. `askForKeysFrom` does the common setup: the owner cloaks files into `files` in name
 * order, then the asker tries the Uncloak task on each and confirms the key request. `switchUser`
 * signs out through the settings result, tears down the screen in `screen` and deletes the local
 * request, reply and licence rows, so each user starts as if on their own phone. Dialogs are found
 * by tag and answered through `alert` and `answer`. Most steps wait with `waitFor` or `settle`,
 * because services do the work in the background and report by broadcast.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.FileFragment;
import com.ralvadex.cloak.ui.IncomingSolicitationFragment;
import com.ralvadex.cloak.ui.LoginActivity;
import com.ralvadex.cloak.ui.OutgoingSolicitationFragment;
import com.ralvadex.cloak.ui.ProcessSharedLinkActivity;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.common.R;
import com.ralvadex.db.query.CacheVersions;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakCert;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.LicenseEntity;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.enumeration.UserFileStatus;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.FileUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Key requests and shared links, each with two users of the app against the replacement.
 */
public class KeyAndLinkJobsTest extends AppTestBase {

    /**
     * The one password given to every user the tests add, and used by `open` to sign them in.
     */
    private static final String PASSWORD = "Passw0rd1";

    /** The .clk files the owner cloaked, as their share hands them on. */
    private final List<Uri> files = new ArrayList<>();
    /** The main screen of the user signed in. */
    private ActivityController<MainActivity> screen;

    /** The phone's shared storage is mounted, as on a device (the upload slice cache lives there). */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The asker's request is stored naming the owner as approver and the file name, and the server
     * logs a "sol_request" usage for the asker.
     */
    @Test
    public void aUserWithoutAKeyAsksTheOwnerForOne() throws Exception {
        askForKeys("owner27@example.com", "asker27@example.com", "plan.txt");
        // Index 0 is the single request made above.
        LicenseSolicitation sent = QueryHelper.list(app, LicenseSolicitation.class).get(0);
        assertEquals("owner27@example.com", sent.approver.get());
        assertEquals("named by the replacement", "plan.txt", sent.resourceName.get());
        // Other usages are logged too, so the check looks for any entry whose type and user both
        // match.
        assertTrue(server.usages().stream().anyMatch(usage -> "sol_request".equals(usage.path("type").asText())
                && "asker27@example.com".equals(usage.path("user").asText())));
    }

    /**
     * The owner sees one unread request, badge 1, approves it, and the stored reply is ACCEPTED
     * with a licence id; the badge then drops to 0.
     */
    @Test
    public void theOwnerApprovesARequestInTheApprovalsTab() throws Exception {
        MainActivity owner = switchUser(askForKeys("owner29@example.com", "asker29@example.com", "plan.txt"), "owner29@example.com");
        ListView approvals = tab(owner, MainFragmentPagerAdapter.RECEIVED_POS, 1);
        assertEquals(1, badge(owner, MainFragmentPagerAdapter.RECEIVED_POS));
        reply(approvals, 0, true);
        waitFor("the reply stored", () -> QueryHelper.count(app, LicenseReply.class, null, null) == 1);
        LicenseReply reply = QueryHelper.list(app, LicenseReply.class).get(0);
        assertEquals(LicenseResult.ACCEPTED.toString(), reply.result.get());
        assertNotNull("a licence made for the asker", reply.licenseId.get());
        waitFor("the approvals badge cleared", () -> badge(owner, MainFragmentPagerAdapter.RECEIVED_POS) == 0);
    }

    @Test
    public void theAskerSeesTheRepliesAndCanUncloakOnlyWhatWasApproved() throws Exception {
        // JUnit 4 makes a new instance for each test, so `files` starts empty, and `files.get(0)`
        // is plan's .clk and `files.get(1)` memo's.
        MainActivity asker = askForKeys("owner28@example.com", "asker28@example.com", "plan.txt", "memo.txt");
        tab(asker, MainFragmentPagerAdapter.SENT_POS, 2);
        // No replies yet, so the asker's badge shows 0.
        assertEquals("no replies yet", 0, badge(asker, MainFragmentPagerAdapter.SENT_POS));
        MainActivity owner = switchUser(asker, "owner28@example.com");
        ListView approvals = tab(owner, MainFragmentPagerAdapter.RECEIVED_POS, 2);
        reply(approvals, row(approvals, "plan.txt"), true);
        settle(); // as the owner sees the approval: a refresh it starts that overlaps the next reply's sending stores that reply twice
        assertEquals("the approval", 1, QueryHelper.count(app, LicenseReply.class, null, null));
        // Memo is rejected; the second stored reply is awaited.
        reply(approvals, row(approvals, "memo.txt"), false);
        waitFor("the rejection", () -> QueryHelper.count(app, LicenseReply.class, null, null) == 2);

        MainActivity back = switchUser(owner, "asker28@example.com");
        ListView requests = tab(back, MainFragmentPagerAdapter.SENT_POS, 2);
        // Both replies are unread until opened, and opening each clears one.
        waitFor("two unread replies", () -> badge(back, MainFragmentPagerAdapter.SENT_POS) == 2);
        assertEquals(app.getString(R.string.approval_status, app.getString(R.string.approved)), openReply(back, requests, "plan.txt"));
        assertEquals(app.getString(R.string.approval_status, app.getString(R.string.rejected)), openReply(back, requests, "memo.txt"));
        waitFor("the replies read", () -> badge(back, MainFragmentPagerAdapter.SENT_POS) == 0);

        uncloakFromChooser(back, files.get(0));
        File plan = new File(FileUtil.getDocDir(app, "Cloak"), "plan.txt");
        // Polls the length, since the uncloaked file is written by background work.
        waitFor("the approved file uncloaked", () -> plan.length() > 0);
        assertEquals("content of plan.txt", new String(Files.readAllBytes(plan.toPath())));
        uncloakFromChooser(back, files.get(1));
        waitFor("the no key dialog", () -> alert(back, CloakConstants.TAG_UNCLOAK) != null);
        // A rejected request offers to ask again, a different message from the first request's
        // offer.
        assertEquals(app.getString(R.string.key_request_again_confirmation, "memo.txt", "owner28@example.com"),
                shadowOf(alert(back, CloakConstants.TAG_UNCLOAK)).getMessage().toString());
    }

    @Test
    public void anApprovalReachesAnAskerWhoseAccountUsesAnotherKindOfCertificate() throws Exception {
        // Set before the asker is added, so only the asker's account uses OpenPGP certificates
        // while the owner stays on "default".
        server.setAccountConfig("pgp-co", "cloak_cert_type", "OPENPGP");
        MainActivity asker = askForKeysFrom("pgp-co", "owner34@example.com", "asker34@example.com", "plan.txt");
        MainActivity owner = switchUser(asker, "owner34@example.com");
        ListView approvals = tab(owner, MainFragmentPagerAdapter.RECEIVED_POS, 1);
        reply(approvals, 0, true);
        waitFor("the reply stored", () -> QueryHelper.count(app, LicenseReply.class, null, null) == 1);
        MainActivity back = switchUser(owner, "asker34@example.com");
        tab(back, MainFragmentPagerAdapter.SENT_POS, 1);
        // One unread reply reaches the asker across certificate types, and the approved file
        // uncloaks below.
        waitFor("the reply", () -> badge(back, MainFragmentPagerAdapter.SENT_POS) == 1);
        uncloakFromChooser(back, files.get(0));
        File plan = new File(FileUtil.getDocDir(app, "Cloak"), "plan.txt");
        waitFor("the approved file uncloaked", () -> plan.length() > 0);
        assertEquals("content of plan.txt", new String(Files.readAllBytes(plan.toPath())));
    }

    @Test
    public void aDeletedRequestStaysHiddenFromTheRequestsTab() throws Exception {
        MainActivity asker = askForKeys("owner30@example.com", "asker30@example.com", "plan.txt");
        ListView requests = tab(asker, MainFragmentPagerAdapter.SENT_POS, 1);
        // The request row's context menu has delete as its first item.
        assertTrue(requests.showContextMenuForChild(requests.getChildAt(0)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.action_delete), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitFor("the delete question", () -> alert(asker, CloakConstants.TAG_DELETE_SOLICITATION) != null);
        answer(asker, CloakConstants.TAG_DELETE_SOLICITATION, DialogInterface.BUTTON_POSITIVE);
        waitFor("the row gone", () -> requests.getAdapter().getCount() == 0);
        // Pausing and resuming the screen runs its refresh. The count below includes only the
        // asker's rows whose `hidden` is null or not "1", so a deleted request that came back
        // would show here.
        screen.pause().resume();
        settle();
        assertEquals("shown again after the refresh from the replacement", 0, QueryHelper.count(app, LicenseSolicitation.class,
                "solicitor = ? AND (hidden IS NULL OR hidden != ?)", new String[] {"asker30@example.com", "1"}));
    }

    @Test
    public void aRefreshThatIsNotForcedFetchesOnlyWhenTheListVersionChanged() throws Exception {
        askForKeys("owner31@example.com", "asker31@example.com", "plan.txt");
        // A forced refresh stores the list version, which must be positive afterwards.
        assertEquals(ServiceError.OK, refresh(true));
        assertTrue("version kept", CacheVersions.getCacheVersion(app, "query_license_solicitations") > 0);
        // Clearing the local rows lets the next refresh show whether it fetched anything.
        QueryHelper.deleteAll(app, new LicenseSolicitation());
        Thread.sleep(2100); // past the window in which a cached list is not asked for at all
        // Not forced and past the quiet window, the refresh asks the server. The server reports
        // the version unchanged, so no rows are fetched and the count stays 0.
        assertEquals(ServiceError.OK, refresh(false));
        assertEquals("the replacement reported no change", 0, QueryHelper.count(app, LicenseSolicitation.class, null, null));
        // Forced, the whole list is fetched again, giving the one request back.
        assertEquals(ServiceError.OK, refresh(true));
        assertEquals("a forced refresh fetches the whole list", 1, QueryHelper.count(app, LicenseSolicitation.class, null, null));
    }

    @Test
    public void theLatestFetchStartsAgainOnceTheListsAreBroadcast() {
        AtomicInteger heard = new AtomicInteger();
        MessageHelper.getInstance(app).addMessageUpdateListener((received, sent) -> heard.incrementAndGet());
        // True means a fetch started. A second call while one is running returns false, and once
        // the listeners have been told, a new fetch can start.
        assertTrue(MessageHelper.fetchLatest(app));
        assertFalse("one fetch at a time", MessageHelper.fetchLatest(app));
        waitFor("the listeners told", () -> heard.get() == 1);
        assertTrue(MessageHelper.fetchLatest(app));
    }

    @Test
    public void aSharedLinkIsMadeForACloakedFileInSlices() throws Exception {
        server.addUser("owner32@example.com", PASSWORD, "default", "member");
        // `open` sets `screen`, so `screen.get()` is the owner's main screen.
        cloak(open("owner32@example.com"), "report.txt", longText().getBytes());
        String link = shareLink(screen.get(), "report.clk");
        FileMetadata upload = QueryHelper.list(app, FileMetadata.class).get(0);
        assertEquals(UserFileStatus.COMMITTED.toString(), upload.status.get());
        // The .clk of about 600,000 characters is larger than one 524,288-byte slice and smaller
        // than two, so slices "0" and "1" are uploaded before the file is committed.
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), upload.uploadedSlices.get());
        // The link is the service URL, then "/files/<fileId>/stream/", a code segment, and
        // "/report.clk/false".
        assertTrue(link, link.startsWith(ApiManager.getInstance(app).getDefaultApi().getServiceUrl() + "/files/"
                + upload.fileId.get() + "/stream/") && link.endsWith("/report.clk/false"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new link is also put on the clipboard.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRecipientOpensASharedLinkAndAWrongCodeIsRefused() throws Exception {
        server.addUser("owner33@example.com", PASSWORD, "default", "member");
        server.addUser("reader33@example.com", PASSWORD, "default", "member");
        // The reader is signed in first so their certificate exists before the owner names them as
        // a recipient.
        MainActivity owner = switchUser(open("reader33@example.com"), "owner33@example.com");
        String text = longText();
        cloak(owner, "notes.txt", text.getBytes(), "reader33@example.com");
        String link = shareLink(owner, "notes.clk");
        switchUser(owner, "reader33@example.com");

        // the service refuses a wrong code, and the screen shows nothing
        TextView refused = view(link.replaceFirst("/stream/[^/]+/", "/stream/wrong/")).findViewById(R.id.tv_text);
        // Settled so the refusal has arrived before the empty text is checked.
        settle();
        assertEquals("", refused.getText().toString());
        TextView shown = view(link).findViewById(R.id.tv_text);
        // Waits on the length, since the text arrives after the screen opens.
        waitFor("the file shown", () -> shown.getText().length() == text.length());
        assertEquals(text, shown.getText().toString());

        // Clears the local session directly, so the link is opened signed out.
        UserCredential.clearSession(app);
        ProcessSharedLinkActivity signedOut = view(link);
        assertEquals("signed out, the link asks to sign in", LoginActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    /** The owner cloaks the files; the asker tries to uncloak each and asks for its key. Returns the asker's main screen. */
    private MainActivity askForKeys(String ownerEmail, String askerEmail, String... names) throws IOException {
        // The asker is put on the "default" account, the same as the owner.
        return askForKeysFrom("default", ownerEmail, askerEmail, names);
    }

    private MainActivity askForKeysFrom(String askerAccount, String ownerEmail, String askerEmail, String... names)
            throws IOException {
        // The owner is always on "default"; only the asker's account varies.
        server.addUser(ownerEmail, PASSWORD, "default", "member");
        server.addUser(askerEmail, PASSWORD, askerAccount, "member");
        MainActivity owner = open(ownerEmail);
        for (String name : names) {
            // Content is "content of <name>", which the tests compare against after uncloaking.
            files.add(cloak(owner, name, ("content of " + name).getBytes()));
        }
        MainActivity asker = switchUser(owner, askerEmail);
        for (int i = 0; i < names.length; i++) {
            // The i-th .clk pairs with the i-th name because `files` was filled in the same order.
            uncloakFromChooser(asker, files.get(i));
            waitFor("the no key dialog", () -> alert(asker, CloakConstants.TAG_UNCLOAK) != null);
            assertEquals(app.getString(R.string.key_request_confirmation, names[i], ownerEmail),
                    shadowOf(alert(asker, CloakConstants.TAG_UNCLOAK)).getMessage().toString());
            answer(asker, CloakConstants.TAG_UNCLOAK, DialogInterface.BUTTON_POSITIVE);
            // A final copy of the expected count for the lambda. The wait ends once the i-th
            // request is stored locally.
            int sent = i + 1;
            waitFor("the request sent", () -> QueryHelper.count(app, LicenseSolicitation.class, null, null) == sent);
        }
        return asker;
    }

    /**
     * Cloaks a new file of the signed-in user from the cloak screen, for the given recipients; returns the .clk as its
     * share hands it on to other apps.
     */
    private Uri cloak(MainActivity main, String name, byte[] content, String... recipients) throws IOException {
        // The source lives in the external cache, and the cloak screen gets it as a file URI.
        File source = new File(app.getExternalCacheDir(), name);
        Files.write(source.toPath(), content);
        CloakShareActivity share = Robolectric.buildActivity(CloakShareActivity.class,
                CloakShareActivity.Mode.CLOAK_SHARE.getIntent(main).setData(Uri.fromFile(source))).setup().get();
        // Each recipient is typed into the "get_email" dialog and confirmed with OK before
        // cloaking.
        for (String recipient : recipients) {
            click(share, R.id.button_add_email);
            BaseDialog email = dialog(share, "get_email");
            ((TextView) email.getDialog().findViewById(R.id.et_text)).setText(recipient);
            email.getDialog().findViewById(R.id.button_ok).performClick();
        }
        click(share, R.id.bt_cloak);
        waitFor("the file cloaked", share::isFinishing);
        // Replaces the last extension, so "plan.txt" becomes "plan.clk". A name with no dot is
        // left unchanged.
        File clk = new File(FileUtil.getDocDir(app, "Cloak"), name.replaceFirst("[.][^.]+$", ".clk"));
        assertTrue(clk + " written", clk.isFile());
        // The same FileProvider authority the app's share uses, so the URI matches what a
        // receiving app would get.
        return FileProvider.getUriForFile(app, "com.ralvadex.cloak.fileProvider", clk);
    }

    /** Signs a user in and waits until the certificate set up at sign-in is stored. */
    private MainActivity open(String email) {
        // Keeps the controller in `screen` so `switchUser` can tear it down. The certificate wait
        // ensures the user can cloak and uncloak.
        screen = signIn(email, PASSWORD);
        waitFor("the certificate of " + email, () -> QueryHelper.count(app, CloakCert.class, "user = ?", new String[] {email}) > 0);
        return screen.get();
    }

    /**
     * Signs the user of the main screen out through the settings screen's answer, and the next user in. The two users
     * stand for two phones: the key requests, replies and licences the app kept for the one signed out are cleared, as
     * the other phone never had them (on one phone both would share the read marks of the rows).
     */
    private MainActivity switchUser(MainActivity main, String email) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Feeds the settings screen's result with the sign-out flag, as if the user chose sign out
        // there.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(SettingsActivity.RES_SIGN_OUT, true));
        assertTrue("signed out", main.isFinishing());
        // The finished screen is destroyed so only the next user's main screen stays alive.
        screen.pause().stop().destroy();
        settle();
        // Only these three tables are cleared; files and certificates stay.
        for (DbModel table : new DbModel[] {new LicenseSolicitation(), new LicenseReply(), new LicenseEntity()}) {
            QueryHelper.deleteAll(app, table);
        }
        return open(email);
    }

    /** Picks a .clk with the main screen's Uncloak task, as the file chooser hands it back. */
    private void uncloakFromChooser(MainActivity main, Uri clk) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The task button's dialog lists tasks; the item at position 3 is Uncloak.
        click(main, R.id.fab);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_task)).performItemClick(null, 3, 3);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Hands the .clk back as the file chooser's result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(clk));
    }

    /** Refreshes the signed-in user's sent requests and their replies, as the Requests tab does; returns the result. */
    private ServiceError refresh(boolean forced) {
        // Settled first, so a broadcast from earlier work cannot be taken for this refresh's
        // result.
        settle();
        AtomicReference<ServiceError> result = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(BaseService.getStatus(intent));
            }
        };
        // Registered before the refresh starts so its result broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(RefreshLicenseOutput.class.getName()));
        RefreshLicenseInput input = new RefreshLicenseInput();
        input.forced.set(forced);
        input.queryLicenseSolicitations.set(true);
        input.queryLicenseReplies.set(true);
        input.solicitor.set(UserCredential.current(app).user.get());
        BaseOperations.REFRESH_LICENSE.start(app, input);
        waitFor("the refresh", () -> result.get() != null);
        // Unregistered so the receiver does not outlive this call.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return result.get();
    }

    /** Opens a tab of the main screen once its own refresh is done, and waits until it shows the given number of rows. */
    private ListView tab(MainActivity main, int position, int rows) {
        // Settled so the screen's own refresh has ended before the tab is shown.
        settle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        waitFor("the tab's rows", () -> list(main, position) != null && list(main, position).getAdapter() != null
                && list(main, position).getAdapter().getCount() == rows);
        // Lays out the rows so `getChildAt` returns them.
        shadowOf(list(main, position)).populateItems();
        return list(main, position);
    }

    private static ListView list(MainActivity main, int position) {
        // Picks the fragment by type for the tab position. It returns null until that fragment has
        // a view, which the waits rely on.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && (position == MainFragmentPagerAdapter.FILE_LIST_POS && f instanceof FileFragment
                    || position == MainFragmentPagerAdapter.SENT_POS && f instanceof OutgoingSolicitationFragment
                    || position == MainFragmentPagerAdapter.RECEIVED_POS && f instanceof IncomingSolicitationFragment)) {
                return ((ListFragment) f).getListView();
            }
        }
        return null;
    }

    private static int badge(MainActivity main, int position) {
        BadgeDrawable badge = ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(position).getBadge();
        // A tab without a badge counts as 0.
        return badge == null ? 0 : badge.getNumber();
    }

    /** The position of the row of a file in a key tab. */
    private static int row(ListView list, String name) {
        int row = row(list, R.id.doc_name, name);
        assertTrue("no row for " + name, row >= 0);
        return row;
    }

    /** The position of the row whose text view of the given id shows the text, or -1. */
    private static int row(ListView list, int id, String text) {
        // Returns -1 while the list or its adapter is not ready, so a `waitFor` calling this keeps
        // polling.
        if (list == null || list.getAdapter() == null) {
            return -1;
        }
        shadowOf(list).populateItems();
        // The child index is taken as the row position, which holds while the list shows its first
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the approve or reject icon of a row in the Approvals tab and confirms. */
    private static void reply(ListView approvals, int row, boolean approve) {
        // The approve icon is `icon_status`, the reject icon `icon_reject`; each asks for
        // confirmation.
        approvals.getChildAt(row).findViewById(approve ? R.id.icon_status : R.id.icon_reject).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row of a file in the Requests tab; returns the status line of the reply shown, and closes it. */
    private String openReply(MainActivity main, ListView requests, String name) {
        int row = row(requests, name);
        requests.performItemClick(requests.getChildAt(row), row, requests.getItemIdAtPosition(row));
        waitFor("the reply", () -> alert(main, CloakConstants.TAG_KEY_RESP) != null);
        // The status is the third line of the reply message, and the neutral button closes it.
        String status = shadowOf(alert(main, CloakConstants.TAG_KEY_RESP)).getMessage().toString().split("\n")[2];
        answer(main, CloakConstants.TAG_KEY_RESP, DialogInterface.BUTTON_NEUTRAL);
        return status;
    }

    /** Creates a shared link for a .clk of the signed-in user from its row in the Files tab; returns the link. */
    private String shareLink(MainActivity main, String clkName) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(MainFragmentPagerAdapter.FILE_LIST_POS);
        // Rows show the file name in `R.id.path`, matched against the .clk name.
        waitFor("the file listed", () -> row(list(main, MainFragmentPagerAdapter.FILE_LIST_POS), R.id.path, clkName) >= 0);
        ListView list = list(main, MainFragmentPagerAdapter.FILE_LIST_POS);
        assertTrue(list.showContextMenuForChild(list.getChildAt(row(list, R.id.path, clkName))));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the shared-link item by its label, not its position.
        int item = 0;
        while (!app.getString(R.string.action_create_shared_link).equals(menu.getListView().getAdapter().getItem(item).toString())) {
            item++;
        }
        shadowOf(menu).clickOnItem(item);
        waitFor("the link question", () -> alert(main, CloakConstants.TAG_SHARED_LINK_DIALOG) != null);
        answer(main, CloakConstants.TAG_SHARED_LINK_DIALOG, DialogInterface.BUTTON_POSITIVE);
        // Waits until the link is stored on the file's row.
        waitFor("the link saved with the file", () -> linkOf(clkName) != null);
        return linkOf(clkName);
    }

    private String linkOf(String clkName) {
        for (CloakFile file : QueryHelper.list(app, CloakFile.class)) {
            // Matches "/" plus the name, so "report.clk" does not match a longer name ending the
            // same way.
            if (file.path.get().endsWith("/" + clkName) && file.sharedLink.exists()) {
                return file.sharedLink.get();
            }
        }
        return null;
    }

    /** Opens a link as a tap on it would: in the activity the system picks for its VIEW intent. */
    private ProcessSharedLinkActivity view(String link) {
        // Resolving the VIEW intent checks that the app's link filter catches the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ProcessSharedLinkActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(ProcessSharedLinkActivity.class, intent).setup().get();
    }

    /** A text longer than one upload slice (512 KiB). */
    private static String longText() {
        StringBuilder text = new StringBuilder();
        // Appends "line i" lines until there are at least 600,000 characters, more than 524,288.
        for (int i = 0; text.length() < 600_000; i++) {
            text.append("line ").append(i).append('\n');
        }
        return text.toString();
    }

    /** The question or message (not a progress dialog) shown under the tag, or null. */
    private static AlertDialog alert(FragmentActivity activity, String tag) {
        BaseDialog dialog = dialog(activity, tag);
        // ProgressDialog is a kind of AlertDialog, so it is excluded. While only progress shows,
        // this returns null and a wait keeps polling.
        return dialog != null && dialog.getDialog() instanceof AlertDialog && !(dialog.getDialog() instanceof ProgressDialog)
                ? (AlertDialog) dialog.getDialog() : null;
    }

    private static void answer(FragmentActivity activity, String tag, int which) {
        AlertDialog dialog = alert(activity, tag);
        // Fails with the tag's name when no such dialog is shown.
        assertNotNull("no dialog " + tag, dialog);
        dialog.getButton(which).performClick();
    }
}
