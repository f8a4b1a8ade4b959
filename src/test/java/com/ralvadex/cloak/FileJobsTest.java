/*
 * Robolectric tests that drive the app's file jobs through its real screens, as a signed-in user
 * would. Each test first sets up accounts, account config, contacts or quotas on `server`, and
 * signs users in with `signedIn`. It then taps views, answers tagged dialogs and picks rows. It
 * uses `waitFor` to poll until background work shows a result. The checks look at the user's
 * folder, the recipients recorded for a file, the mailboxes, toasts, tagged dialogs and the
 * intents the screens start. The quota test changes the default account's quota, so it sets the
 * quota back in a `finally` block.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.cloak.contact.CompanyGroupActivity;
import com.ralvadex.cloak.contact.CompanyUserActivity;
import com.ralvadex.cloak.contact.PersonalGroupActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.ImageFragment;
import com.ralvadex.cloak.ui.TextEntryActivity;
import com.ralvadex.cloak.ui.ViewerActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.util.Constants;
import com.ralvadex.ws.client.ex.LocalError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The file jobs as a person does them, signed in, from the Files tab, its task button and file menus,
 * the cloak screen and the recipient pickers, against the REST replacement; then the rules they rest on.
 */
public class FileJobsTest extends FileJobsHost {

    /**
     * Taps the add-email button and types the address into the dialog tagged "get_email". The
     * cloak screen's dialog decides whether the address is kept: the first test passes an empty
     * and a malformed address through here.
     */
    private static void addEmail(FragmentActivity screen, String email) {
        click(screen, R.id.button_add_email);
        answer(screen, "get_email", email);
    }

    /**
     * Counts the items the adapter reports, not the views laid out, so rows count as soon as the
     * data arrives. The adapter must already be set when this is called.
     */
    private static int rows(Activity picker, int list) {
        RecyclerView view = picker.findViewById(list);
        return view.getAdapter().getItemCount();
    }

    /**
     * Reads the .clk back and returns the cipher named in its metadata, such as "AESXTS" or
     * "AESCBC", as the tests below expect.
     */
    private static String cipher(File clk) throws Exception {
        return new ClkFile().read(clk.getPath()).getMetadata().cipher.get();
    }

    /** A company user cloaks a picked file for a colleague, a group, a phone contact and a typed e-mail. */
    @Test
    public void cloakAFileForRecipientsPickedEachWay() throws Exception {
        // This config is changed before any user of "files-co" signs in.
        server.setAccountConfig("files-co", "share_via_chat", "false");
        // Bob and dave are signed in first so they exist as company users. With ann they make the
        // three rows the user picker waits for.
        signedIn("bob@files.example", "files-co");
        signedIn("dave@files.example", "files-co");
        // Dave is the group's one member, so picking "Design" makes him a recipient. That is why
        // he appears in the recipient set below without being picked himself.
        String design = server.addAccountGroup("files-co", "Design", Map.of("dave@files.example", "admin"));
        // A phone contact whose first value, 7, is the item id the contact-list click passes
        // further down.
        contacts(new Object[] {7L, 3L, "lk3", "Frank", "frank@elsewhere.example"});
        MainActivity main = signedIn("ann@files.example", "files-co");
        CloakShareActivity share = cloakScreen(main, "report.pdf", "quarterly figures".getBytes());
        click(share, R.id.bt_cloak_and_share);

        click(share, R.id.button_company_users);
        CompanyUserActivity users = open(share, CompanyUserActivity.class);
        // Polls because the picker loads the company's users in the background.
        waitFor("the company's users", () -> rows(users, R.id.companyUserList) == 3);
        tapRow(users, R.id.companyUserList, "bob@files.example");
        returnTo(share, users);
        click(share, R.id.button_company_groups);
        CompanyGroupActivity groups = open(share, CompanyGroupActivity.class);
        // Also waits until the group's single member is stored locally, so that picking the group
        // can resolve dave.
        waitFor("the company's group", () -> rows(groups, R.id.companyGroupList) == 1 && GroupMembers.list(app, design).size() == 1);
        tapRow(groups, R.id.companyGroupList, "Design");
        returnTo(share, groups);
        // Granted before the tap, so the button opens the phone-contact picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(share, R.id.button_add_phone_contacts);
        PersonalGroupActivity phone = open(share, PersonalGroupActivity.class);
        // Runs the main looper's pending work so the contact list is filled before row 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = phone.findViewById(android.R.id.list);
        // Clicks the first contact with id 7, the one added above, and `bt_done` hands the pick
        // back.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 7L);
        click(phone, R.id.bt_done);
        returnTo(share, phone);
        // A valid address, an empty one and one with no '@'.
        addEmail(share, "gail@elsewhere.example");
        addEmail(share, "");
        addEmail(share, "gail.elsewhere.example");
        // The five list rows are bob, the Design group, frank, gail and the malformed address; the
        // empty one was dropped when typed.
        assertEquals(5, ((ListView) share.findViewById(R.id.recipientsListView)).getAdapter().getCount());
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);

        // the empty address was never listed; the one that is no address gets no licence and no mail
        assertEquals(Set.of("ann@files.example", "bob@files.example", "dave@files.example", "frank@elsewhere.example",
                "gail@elsewhere.example"), Set.copyOf(recipientsOf("report.pdf")));
        // Invitation mail is awaited only for the two outside addresses, frank and gail.
        waitFor("the invitations", () -> server.mailbox("gail@elsewhere.example").size() == 1
                && server.mailbox("frank@elsewhere.example").size() == 1);
        // The malformed address got a row but no mail.
        assertTrue(server.mailbox("gail.elsewhere.example").isEmpty());
        // The share is a chooser whose `EXTRA_INTENT` is the ACTION_SEND carrying the new
        // report.clk.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("report.clk"));
        // the cloak screen deletes the copy it read the picked file through; the other app's file stays
        assertFalse(new File(app.getCacheDir(), "content_copies/report.pdf").exists());
        assertTrue(new File(app.getCacheDir(), "documents/report.pdf").exists());
        back(main);
        // The .clk takes the source's base name with the .clk extension, in the creator's folder.
        File clk = new File(folder("ann@files.example"), "report.clk");
        waitFor("the .clk in the list", () -> listed(main).contains(clk.getPath()));
    }

    /**
     * On an account whose cloak_file_key_type is AESXTS: the creator and a recipient get the file back byte
     * for byte; someone else, a file that is no .clk, a damaged one and a newer one get the code's own answers.
     */
    @Test
    public void uncloakAClkFile() throws Exception {
        // Set before olga signs in, so her cloak uses AES-XTS; the `cipher` check below proves it.
        server.setAccountConfig("files-xts", "cloak_file_key_type", "AESXTS");
        // Rita is signed in once beforehand so she is a known user when olga adds her as a
        // recipient.
        signedIn("rita@files.example", null);
        MainActivity main = signedIn("olga@files.example", "files-xts");
        // 70001 bytes is 4375 whole 16-byte blocks plus one byte, so the content ends in a partial
        // block. The fixed seed 26 makes the bytes the same on each run.
        byte[] data = new byte[70001];
        new Random(26).nextBytes(data);
        CloakShareActivity share = cloakScreen(main, "contract.pdf", data);
        click(share, R.id.bt_cloak_and_share);
        addEmail(share, "rita@files.example");
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        File clk = new File(folder("olga@files.example"), "contract.clk");
        // The cloaked bytes are kept to hand to other users as a file they received.
        byte[] cloaked = Files.readAllBytes(clk.toPath());
        assertEquals("AESXTS", cipher(clk));
        back(main);
        waitFor("the list", () -> listed(main).contains(clk.getPath()));
        fileMenu(main, "contract.clk", R.string.uncloak);
        File mine = new File(folder("olga@files.example"), "contract.pdf");
        // The creator's toast names the uncloaked output "contract.pdf", while the recipient's
        // toast further down names the received "contract.clk".
        waitFor("the creator's uncloak", () -> main.getString(R.string.msg_uncloaked, "contract.pdf").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(mine.toPath()));

        MainActivity rita = signedIn("rita@files.example", null);
        uncloakReceived(rita, "contract.clk", cloaked);
        waitFor("the recipient's uncloak", () -> rita.getString(R.string.msg_uncloaked, "contract.clk").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(new File(folder("rita@files.example"), "contract.pdf").toPath()));

        // Nick is no recipient, so uncloaking offers a key request naming the original file and
        // its owner, and writes nothing.
        MainActivity nick = signedIn("nick@files.example", null);
        uncloakReceived(nick, "contract.clk", cloaked);
        String offer = nick.getString(R.string.key_request_confirmation, "contract.pdf", "olga@files.example");
        waitFor("the key request offer", () -> offer.equals(tagged(nick, CloakConstants.TAG_UNCLOAK)));
        assertFalse(new File(folder("nick@files.example"), "contract.pdf").exists());
        // Declining the offer ends the attempt without a request.
        confirm(nick, CloakConstants.TAG_UNCLOAK, DialogInterface.BUTTON_NEGATIVE);
        // Plain bytes under a .clk name get the not-cloaked answer. Its positive button sends the
        // file to the cloak screen as a content URI under `DOCUMENTS`.
        uncloakReceived(nick, "letter.clk", "Dear Nick".getBytes());
        waitFor("the not-cloaked answer", () -> nick.getString(R.string.not_cloak_file).equals(tagged(nick, CloakConstants.TAG_CLOAK)));
        confirm(nick, CloakConstants.TAG_CLOAK, DialogInterface.BUTTON_POSITIVE);
        assertEquals("the letter goes to the cloak screen", "content://" + DOCUMENTS + "/letter.clk", shadowOf(nick).getNextStartedActivity().getDataString());
        // Keeps the first 400 bytes and overwrites bytes 5 to 399 with 0x7f, so only the first
        // five bytes match a real file. The expected answer is `CLIENT_UNCLOAK_ERROR` in the error
        // dialog.
        byte[] damaged = Arrays.copyOf(cloaked, 400);
        Arrays.fill(damaged, 5, damaged.length, (byte) 0x7f);
        uncloakReceived(nick, "broken.clk", damaged);
        waitFor("the damaged-file answer", () -> LocalError.CLIENT_UNCLOAK_ERROR.getMessage().equals(tagged(nick, CloakConstants.TAG_ERR_DIALOG)));
        // A .clk of a newer format offers the app's store page
        uncloakReceived(nick, "newer.clk", new byte[] {'C', 'L', 'K', 0, 9, 0, 0, 0});
        waitFor("the update offer", () -> nick.getString(R.string.please_update).equals(tagged(nick, CloakConstants.TAG_UNSUPP_CLOAK_FILE)));
        confirm(nick, CloakConstants.TAG_UNSUPP_CLOAK_FILE, DialogInterface.BUTTON_POSITIVE);
        // The update offer's positive button opens the store page for this package.
        assertEquals("market://details?id=" + nick.getPackageName(), shadowOf(nick).getNextStartedActivity().getDataString());
    }

    /** A note is written and cloaked; the Files tab lists both, takes in new files on a pull, and searches. */
    @Test
    public void aNoteIsCloakedAndTheFilesTabListsRefreshesAndSearches() throws Exception {
        MainActivity main = signedIn("noah@files.example", null);
        // Opens the task button's "new note" item.
        task(main, R.string.new_note);
        TextEntryActivity entry = open(main, TextEntryActivity.class);
        setText(entry, R.id.et_note, "Buy milk");
        // Menu.FIRST is the note screen's menu item that passes the note on to the cloak screen.
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        CloakShareActivity share = open(entry, CloakShareActivity.class);
        // `bt_cloak` cloaks without adding recipients, so the note's only recipient is its owner.
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);
        // Sorted by name, the test takes the first "note-" file as the .clk and the second as the
        // plain note.
        File[] notes = folder("noah@files.example").listFiles((dir, name) -> name.startsWith("note-"));
        Arrays.sort(notes);
        File clk = notes[0];
        File text = notes[1];
        assertEquals("Buy milk", new String(Files.readAllBytes(text.toPath())));
        assertEquals(List.of("noah@files.example"), recipientsOf(text.getName()));
        // Even a plain cloak of a note starts a chooser afterwards; the photo test below expects
        // no started activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());

        back(main);
        waitFor("the note and its .clk", () -> listed(main).containsAll(List.of(clk.getPath(), text.getPath())));
        File holiday = new File(folder("noah@files.example"), "holiday.png");
        // Written straight to disk, the file is not listed until the tab is pulled to refresh.
        Files.write(holiday.toPath(), png());
        assertFalse(listed(main).contains(holiday.getPath()));
        swipe(main);
        // Three rows: the note, its .clk and the photo.
        assertEquals(3, listed(main).size());
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_file_search).getActionView();
        // "hol" matches only holiday.png, and "note" matches both note files.
        search.setQuery("hol", false);
        waitFor("the search", () -> listed(main).equals(List.of(holiday.getPath())));
        search.setQuery("note", false);
        waitFor("the other search", () -> Set.copyOf(listed(main)).equals(Set.of(clk.getPath(), text.getPath())));
    }

    /** A photo is cloaked and the camera's file goes; the month's second cloak runs the review flow. */
    @Test
    public void takeAPhotoAndCloakItThenTheReviewFlowRuns() throws Exception {
        MainActivity main = signedIn("pia@files.example", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // `photograph` returns the camera's file, and the main screen then moves to the cloak
        // screen.
        File photo = photograph(main, "pia@files.example");
        CloakShareActivity share = open(main, CloakShareActivity.class);
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);
        // The .clk takes the photo's name with ".jpg" replaced by ".clk".
        assertTrue(new File(folder("pia@files.example"), photo.getName().replace(".jpg", ".clk")).isFile());
        // The camera's original is deleted once it is cloaked.
        assertFalse(photo.exists());
        assertEquals(List.of("pia@files.example"), recipientsOf(photo.getName()));
        assertNull(shadowOf(share).peekNextStartedActivity());
        // No review after the first cloak; the second cloak below triggers it.
        assertFalse(reviewRequested());

        back(main);
        photograph(main, "pia@files.example");
        CloakShareActivity again = open(main, CloakShareActivity.class);
        click(again, R.id.bt_cloak);
        waitFor("the second cloak", again::isFinishing);
        assertTrue(reviewRequested());
    }

    /** A signed-in user shares a file from another app; it reaches the cloak screen and is cloaked. */
    @Test
    public void cloakAFileSharedFromAnotherApp() throws Exception {
        signedIn("sam@files.example", null);
        // The intent targets the cloak screen directly, with the document as its `EXTRA_STREAM`,
        // as another app's share would.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, CloakShareActivity.class)
                .putExtra(Intent.EXTRA_STREAM, document("minutes.txt", "Minutes".getBytes()));
        CloakShareActivity share = shown(Robolectric.buildActivity(CloakShareActivity.class, send).setup());
        // Nothing else is started, so a signed-in user stays on the cloak screen.
        assertNull(shadowOf(share).peekNextStartedActivity());
        assertTrue(share.findViewById(R.id.owner_section).isShown());
        click(share, R.id.bt_cloak_and_share);
        addEmail(share, "tom@elsewhere.example");
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        assertTrue(new File(folder("sam@files.example"), "minutes.clk").isFile());
        // The sharer is listed as a recipient next to the typed address.
        assertEquals(Set.of("tom@elsewhere.example", "sam@files.example"), Set.copyOf(recipientsOf("minutes.txt")));
    }

    /** On the free account: no company pickers, and its monthly quota stops the next cloak. */
    @Test
    public void theFreeAccountHasNoCompanyRecipientsAndAMonthlyQuota() throws Exception {
        MainActivity main = signedIn("ivy@files.example", null);
        // A quota of 1 lets exactly one cloak through on the default account.
        server.setCloakQuota("default", 1);
        try {
            CloakShareActivity share = cloakScreen(main, "plan.pdf", "plan".getBytes());
            click(share, R.id.bt_cloak_and_share);
            // Baseline toast count: each company button must add one "upgrade required" toast and
            // start no picker.
            int toasts = ShadowToast.shownToastCount();
            click(share, R.id.button_company_users);
            click(share, R.id.button_company_groups);
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertEquals(share.getString(R.string.upgrade_required), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(share).peekNextStartedActivity());
            // Cancels the recipient choice and cloaks for the owner alone, which uses up the
            // quota.
            click(share, R.id.button_cancel);
            click(share, R.id.bt_cloak);
            waitFor("the first cloak", share::isFinishing);

            back(main);
            CloakShareActivity again = cloakScreen(main, "budget.pdf", "budget".getBytes());
            click(again, R.id.bt_cloak);
            // The refusal message carries the quota, "1".
            String refusal = again.getString(R.string.cloak_limit_exceeded, "1");
            waitFor("the quota answer", () -> refusal.equals(tagged(again, Constants.TAG_ALERT)));
            assertFalse(new File(folder("ivy@files.example"), "budget.clk").exists());
        } finally {
            // Restored in `finally` so a failed assertion does not leave the lower quota set.
            server.setCloakQuota("default", 5);
        }
    }

    /** On an AESCBC account: a recipient is added to a .clk from its menu; the new (guest) recipient uncloaks it. */
    @Test
    public void addARecipientToAClkFile() throws Exception {
        MainActivity main = signedIn("otto@files.example", null);
        byte[] data = "blueprint".getBytes();
        CloakShareActivity share = cloakScreen(main, "design.pdf", data);
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);
        File clk = new File(folder("otto@files.example"), "design.clk");
        // No cipher config was set for this account, and its .clk uses AES-CBC.
        assertEquals("AESCBC", cipher(clk));
        back(main);
        waitFor("the list", () -> listed(main).contains(clk.getPath()));

        // The menu's add-recipients item reopens the cloak screen, which goes on to the
        // recipient-type picker.
        fileMenu(main, "design.clk", R.string.add_recipients);
        CloakShareActivity add = open(main, CloakShareActivity.class);
        ChooseRecipientTypeActivity choose = open(add, ChooseRecipientTypeActivity.class);
        addEmail(choose, "uma@elsewhere.example");
        click(choose, R.id.button_continue_add_recipients);
        returnTo(add, choose);
        // The new recipient is invited by mail.
        waitFor("the invitation", () -> server.mailbox("uma@elsewhere.example").size() == 1);

        // Uma signs in only after being added, yet her uncloak of the existing .clk succeeds.
        MainActivity uma = signedIn("uma@elsewhere.example", null);
        uncloakReceived(uma, "design.clk", Files.readAllBytes(clk.toPath()));
        waitFor("the guest's uncloak", () -> uma.getString(R.string.msg_uncloaked, "design.clk").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(new File(folder("uma@elsewhere.example"), "design.pdf").toPath()));
    }

    /** Open in the image, PDF and text viewers, open with, share, rename, delete, recipients, and the tab's links. */
    @Test
    public void theFileMenuActions() throws Exception {
        MainActivity main = signedIn("mia@files.example", null);
        File folder = folder("mia@files.example");
        Files.write(new File(folder, "photo.png").toPath(), png());
        // Only a PDF header, enough for the file to be listed and routed as a PDF.
        Files.write(new File(folder, "guide.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(new File(folder, "readme.txt").toPath(), "hello".getBytes());
        // The three files were written directly, so a pull to refresh lists them.
        swipe(main);
        assertEquals(3, listed(main).size());

        fileMenu(main, "photo.png", R.string.action_open_default);
        ViewerActivity viewer = open(main, ViewerActivity.class);
        assertTrue(viewer.getSupportFragmentManager().getFragments().get(0) instanceof ImageFragment);
        // Recreating the activity stands in for a screen turn; exactly one ImageFragment must
        // survive it.
        ViewerActivity turned = Robolectric.buildActivity(ViewerActivity.class, viewer.getIntent()).setup().recreate().get();
        assertEquals("one viewer after the screen turns", 1,
                turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ImageFragment).count());
        back(main);
        fileMenu(main, "guide.pdf", R.string.action_open_default);
        // its PdfFragment renders with pdfium's native library, which Robolectric has not: the request is checked
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF viewer is asked to open the file by its path in `EX_PATH`.
        assertEquals(new File(folder, "guide.pdf").getPath(), pdf.getStringExtra(CloakConstants.EX_PATH));
        fileMenu(main, "readme.txt", R.string.action_open_default);
        // A text file opens in the note editor, showing its content.
        assertEquals("hello", text(open(main, TextEntryActivity.class), R.id.et_note));
        back(main);
        // "Open" wraps an ACTION_VIEW of type text/plain in a chooser.
        fileMenu(main, "readme.txt", R.string.action_open);
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        fileMenu(main, "readme.txt", R.string.share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("readme.txt"));

        fileMenu(main, "readme.txt", R.string.action_rename);
        // The rename dialog is pre-filled with the name without its extension. Answering "notes"
        // keeps ".txt", giving notes.txt.
        assertEquals("readme", tagged(main, CloakConstants.TAG_RENAME_DIALOG));
        answer(main, CloakConstants.TAG_RENAME_DIALOG, "notes");
        assertTrue(new File(folder, "notes.txt").isFile());
        waitFor("the renamed file", () -> listed(main).contains(new File(folder, "notes.txt").getPath()));
        fileMenu(main, "photo.png", R.string.action_delete);
        // Delete asks first; the file goes only on the positive answer.
        confirm(main, CloakConstants.TAG_DELETE_DIALOG, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(folder, "photo.png").exists());
        waitFor("the row to go", () -> !listed(main).contains(new File(folder, "photo.png").getPath()));

        fileMenu(main, "guide.pdf", R.string.action_cloak_document);
        CloakShareActivity share = open(main, CloakShareActivity.class);
        click(share, R.id.bt_cloak_and_share);
        addEmail(share, "vic@elsewhere.example");
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        back(main);
        // The new guide.clk shows only after a refresh.
        swipe(main);
        fileMenu(main, "guide.clk", R.string.action_show_clk_info);
        assertEquals(main.getString(R.string.cloaked_file_info_msg, "[vic@elsewhere.example]"),
                tagged(main, CloakConstants.TAG_CLK_INFO_DIALOG));

        // The tab's help, videos and console links
        int[] items = {R.id.action_help_pages, R.id.action_yt_videos, R.id.action_console};
        int[] addresses = {R.string.cloak_home_page, R.string.cloak_play_list, R.string.cloak_console};
        // Pairs each menu item with the address resource at the same index, so the two arrays must
        // keep the same length and order.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + main.getString(addresses[i]), link.getAction() + " " + link.getDataString());
        }
    }
}
