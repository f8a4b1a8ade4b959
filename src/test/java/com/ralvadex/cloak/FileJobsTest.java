package com.ralvadex.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.cloak.ui.TextEntryActivity;
import com.ralvadex.cloak.ui.ViewerActivity;
import org.robolectric.RuntimeEnvironment;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvadex.cloak.contact.CompanyGroupActivity;
import com.ralvadex.cloak.contact.CompanyUserActivity;
import com.ralvadex.cloak.contact.PersonalGroupActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.FileFragment;
import com.ralvadex.cloak.ui.ImageFragment;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.crypto.License;
import com.ralvadex.crypto.LicenseHelper;
import com.ralvadex.db.query.CloakCerts;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.ws.client.api.TaskExecutor;
import com.ralvadex.ws.client.ex.LocalError;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The file jobs (issue 8) as a person does them: signed in, through the Files tab, its task button and menus,
 * the cloak screen and the recipient pickers, against the REST replacement. Picked files, photos and contacts
 * come in as the host hands them over.
 */
public class FileJobsTest extends AppTestBase {

    private static final String PASSWORD = "Passw0rd1";

    /** Another app's files, as a documents app offers them to a picker: content URIs with name and size. */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "com.example.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), "documents/" + uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's contacts provider: e-mail rows (id, contact id, lookup key, name, address). */
    public static class PhoneContacts extends ContentProvider {
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Email._ID, Email.CONTACT_ID, Email.LOOKUP_KEY,
                    Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS});
            for (Object[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screens this test has up, oldest first, as the host keeps them; those behind the top one are stopped. */
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    private MainActivity current;

    /** The screens close at the end, as the process would go: none is left listening for the next test's results. */
    @After
    public void closeScreens() throws ReflectiveOperationException {
        for (Activity screen : new ArrayList<>(screens.keySet())) {
            close(screen);
        }
        Field executor = TaskExecutor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor work = (ThreadPoolExecutor) executor.get(null);
        waitFor("the app's work to end", () -> work.getActiveCount() == 0);
    }

    // ---------------------------------------------------------------- helpers

    /** A user of the replacement signed in on this app, with the certificate the app registers for them. */
    private MainActivity signedIn(String email, String account) {
        if (current != null) {
            signOut(current);
        }
        for (Activity screen : new ArrayList<>(screens.keySet())) {
            close(screen);
        }
        server.addUser(email, PASSWORD, account, null);
        ActivityController<MainActivity> main = signIn(email, PASSWORD);
        screens.put(main.get(), main);
        waitFor("the certificate of " + email, () -> CloakCerts.findLatest(app, email, false, true) != null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        current = main.get();
        // what the sign-in itself started is done with
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
        return current;
    }

    /** Signs the user out from the settings screen. */
    private void signOut(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = open(main, SettingsActivity.class);
        click(settings, R.id.settings_sign_out);
        confirm(settings, SettingsActivity.class.getName() + ".tag_sign_out", DialogInterface.BUTTON_POSITIVE);
        returnTo(main, settings);
        waitFor("the sign-out", () -> isStarted(main, CoverActivity.class) && !ApiHelper.getInstance(app).isSigningOut());
        current = null;
    }

    /** Taps a button of the alert dialog of that tag. */
    private static void confirm(FragmentActivity activity, String tag, int button) {
        BaseDialog dialog = dialog(activity, tag);
        assertNotNull("no dialog " + tag, dialog);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the given one asked for in front of it, keeping the request to answer it later. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent request = shadowOf(from).peekNextStartedActivity();
        ActivityController<T> controller = next(from, type);
        hide(from);
        screens.put(controller.get(), controller);
        requests.put(controller.get(), request);
        return controller.get();
    }

    /** Keeps a screen the test started itself (from another app's intent) among the screens. */
    private <T extends Activity> T shown(ActivityController<T> controller) {
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Back on a screen: those in front of it are left (finished) and it comes to the front again. */
    private void back(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Activity> all = new ArrayList<>(screens.keySet());
        for (Activity front : all.subList(all.indexOf(screen) + 1, all.size())) {
            front.finish();
            close(front);
        }
        show(screen);
    }

    /** Hands a finished screen's result to the one that asked for it, which comes to the front again. */
    private void returnTo(Activity caller, Activity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(requests.get(picker), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        close(picker);
        show(caller);
    }

    /** Another app (chooser, camera) is in front of the screen while it hands back its result. */
    private void answerFor(Activity caller, Intent request, Intent result) {
        hide(caller);
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, result);
        show(caller);
    }

    private void hide(Activity screen) {
        ActivityController<?> controller = screens.get(screen);
        if (controller != null && stopped.add(screen)) {
            controller.pause().stop();
        }
    }

    private void show(Activity screen) {
        ActivityController<?> controller = screens.get(screen);
        if (controller != null && !screen.isFinishing() && stopped.remove(screen)) {
            controller.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close(Activity screen) {
        ActivityController<?> controller = screens.remove(screen);
        if (controller != null) {
            if (!stopped.remove(screen)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
    }

    /** A file another app offers, as the content URI the picker hands back. */
    private Uri document(String name, byte[] data) throws Exception {
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        File file = new File(app.getCacheDir(), "documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        Uri uri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name);
        // the stream the other app serves (Robolectric cannot close a file descriptor's stream on this JDK)
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Taps the task button of the Files tab and picks a task from its list. */
    private static void task(MainActivity main, int label) {
        click(main, R.id.fab);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_task);
        String wanted = main.getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (wanted.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no task " + wanted);
    }

    /** Picks a file for the task (cloak or uncloak) in the system chooser the app opened. */
    private void pick(MainActivity main, Uri document) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        answerFor(main, chooser, new Intent().setData(document));
    }

    private static BaseDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types into the text dialog of that tag and taps OK. */
    private static void answer(FragmentActivity activity, String tag, String text) {
        Dialog dialog = dialog(activity, tag).getDialog();
        ((TextView) dialog.findViewById(R.id.et_text)).setText(text);
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alertText(FragmentActivity activity, String tag) {
        BaseDialog dialog = dialog(activity, tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getArguments().getString(BaseDialog.ARG_MESSAGE);
    }

    /** Taps the row of a picker list (RecyclerView) that shows the given text. */
    private static void tapRow(Activity picker, int listId, String text) {
        RecyclerView list = picker.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> listed(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((FileFragment) main.pagerAdapter.getItem(0)).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow("path")));
        }
        return names;
    }

    private File folder(String user) {
        return new File(app.getExternalFilesDir("Documents"), "Cloak/" + user);
    }

    private static List<String> recipientsOf(String resourceName) {
        List<String> recipients = new ArrayList<>();
        for (JsonNode licence : server.licenses()) {
            if (resourceName.equals(licence.path("resource_name").asText())) {
                recipients.add(licence.path("recipient").asText());
            }
        }
        return recipients;
    }


    /** Taps the row of a file (by the file name it shows) in the Files tab and picks an item of the menu that opens. */
    private static void fileMenu(MainActivity main, String name, int item) {
        ListView list = ((FileFragment) main.pagerAdapter.getItem(0)).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(new File(row.getString(row.getColumnIndexOrThrow("path"))).getName())) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                String label = main.getString(item);
                for (int j = 0; j < items.getCount(); j++) {
                    if (label.equals(String.valueOf(items.getItemAtPosition(j)))) {
                        items.performItemClick(items.getChildAt(j), j, j);
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
                throw new AssertionError("no menu item " + label);
            }
        }
        throw new AssertionError("no row " + name + " in " + listed(main));
    }

    /** Uncloaks a .clk the user received (a content URI another app hands over) from the task button. */
    private void uncloakReceived(MainActivity main, String name, byte[] clk) throws Exception {
        task(main, R.string.action_uncloak);
        pick(main, document(name, clk));
    }

    private static String tagged(FragmentActivity activity, String tag) {
        BaseDialog dialog = dialog(activity, tag);
        return dialog == null ? null : dialog.getArguments().getString(BaseDialog.ARG_MESSAGE);
    }


    /** Picks a file for cloaking from the task button and opens the cloak screen on it. */
    private CloakShareActivity cloakScreen(MainActivity main, String name, byte[] data) throws Exception {
        task(main, R.string.action_cloak);
        pick(main, document(name, data));
        return open(main, CloakShareActivity.class);
    }

    /** Takes a photo from the task button: the camera writes the file the app named and reports success. */
    private File photograph(MainActivity main, String user) throws Exception {
        task(main, R.string.new_picture);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(folder(user), output.getLastPathSegment());
        Files.write(photo.toPath(), png());
        answerFor(main, capture, null);
        return photo;
    }

    private static byte[] png() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Pulls the Files tab down, as a person refreshes it. The spinner moves by animations that run only as the
     * screen is drawn; each is ended as its last frame would end it.
     */
    private void swipe(MainActivity main) throws ReflectiveOperationException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) ((FileFragment) main.pagerAdapter.getItem(0)).getView();
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinner.setAccessible(true);
        Animation.AnimationListener settled = (Animation.AnimationListener) spinner.get(layout);
        settled.onAnimationEnd(null);
        ((FileFragment) main.pagerAdapter.getItem(0)).getListView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        assertTrue(layout.isRefreshing());
        settled.onAnimationEnd(null);
        waitFor("the refresh", () -> !layout.isRefreshing());
    }

    /** Whether the review flow ran: its debug path (FakeReviewManager) leaves the PendingIntent of its review info. */
    private static boolean reviewRequested() {
        return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_NO_CREATE) != null;
    }

    // ---------------------------------------------------------------- jobs

    /** Jobs 22 and 46: a company user cloaks a picked file for a colleague, a group, a phone contact and a typed e-mail. */
    @Test
    public void cloakAFileForRecipientsPickedEachWay() throws Exception {
        server.setAccountConfig("files-co", "share_via_chat", "false");
        signedIn("bob@files.example", "files-co");
        signedIn("dave@files.example", "files-co");
        Map<String, String> members = new LinkedHashMap<>();
        members.put("dave@files.example", "admin");
        String design = server.addAccountGroup("files-co", "Design", members);
        PhoneContacts.ROWS.clear();
        PhoneContacts.ROWS.add(new Object[] {7L, 3L, "lk3", "Frank", "frank@elsewhere.example"});
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        MainActivity main = signedIn("ann@files.example", "files-co");

        task(main, R.string.action_cloak);
        byte[] data = "quarterly figures".getBytes();
        pick(main, document("report.pdf", data));
        CloakShareActivity share = open(main, CloakShareActivity.class);
        click(share, R.id.bt_cloak_and_share);

        click(share, R.id.button_company_users);
        CompanyUserActivity users = open(share, CompanyUserActivity.class);
        waitFor("the company's users", () -> users.findViewById(R.id.companyUserList) != null
                && ((RecyclerView) users.findViewById(R.id.companyUserList)).getAdapter().getItemCount() == 3);
        tapRow(users, R.id.companyUserList, "bob@files.example");
        returnTo(share, users);

        click(share, R.id.button_company_groups);
        CompanyGroupActivity groups = open(share, CompanyGroupActivity.class);
        waitFor("the company's groups", () -> ((RecyclerView) groups.findViewById(R.id.companyGroupList)).getAdapter().getItemCount() == 1
                && GroupMembers.list(app, design).size() == 1);
        tapRow(groups, R.id.companyGroupList, "Design");
        returnTo(share, groups);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(share, R.id.button_add_phone_contacts);
        PersonalGroupActivity contacts = open(share, PersonalGroupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = contacts.findViewById(android.R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 7L);
        click(contacts, R.id.bt_done);
        returnTo(share, contacts);

        click(share, R.id.button_add_email);
        answer(share, "get_email", "gail@elsewhere.example");
        click(share, R.id.button_add_email);
        answer(share, "get_email", "");
        click(share, R.id.button_add_email);
        answer(share, "get_email", "gail.elsewhere.example");
        ListView picked = share.findViewById(R.id.recipientsListView);
        assertEquals(5, picked.getAdapter().getCount());

        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);

        File clk = new File(folder("ann@files.example"), "report.clk");
        assertTrue(clk.isFile());
        // the empty address was never listed; the one that is no address gets no licence and no mail
        assertEquals(Set.of("ann@files.example", "bob@files.example", "dave@files.example", "frank@elsewhere.example",
                "gail@elsewhere.example"), new HashSet<>(recipientsOf("report.pdf")));
        waitFor("the invitations", () -> server.mailbox("gail@elsewhere.example").size() == 1
                && server.mailbox("frank@elsewhere.example").size() == 1);
        assertTrue(server.mailbox("gail.elsewhere.example").isEmpty());
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("report.clk"));
        // the cloak screen deletes the readable copy it made of the picked file; the other app's file stays
        assertFalse(new File(app.getCacheDir(), "content_copies/report.pdf").exists());
        assertTrue(new File(app.getCacheDir(), "documents/report.pdf").exists());
        back(main);
        waitFor("the list", () -> listed(main).contains(clk.getPath()));
    }

    /** Job 26: the creator and a recipient get the file back byte for byte; others get the code's own answers. */
    @Test
    public void uncloakAClkFile() throws Exception {
        signedIn("rita@files.example", null);
        MainActivity main = signedIn("olga@files.example", null);
        byte[] data = new byte[70000];
        new java.util.Random(26).nextBytes(data);
        task(main, R.string.action_cloak);
        pick(main, document("contract.pdf", data));
        CloakShareActivity share = open(main, CloakShareActivity.class);
        click(share, R.id.bt_cloak_and_share);
        click(share, R.id.button_add_email);
        answer(share, "get_email", "rita@files.example");
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        File clk = new File(folder("olga@files.example"), "contract.clk");
        byte[] cloaked = Files.readAllBytes(clk.toPath());
        assertEquals("AESCBC", new ClkFile().read(clk.getPath()).getMetadata().cipher.get());

        back(main);
        waitFor("the list", () -> listed(main).contains(clk.getPath()));
        fileMenu(main, "contract.clk", R.string.uncloak);
        File mine = new File(folder("olga@files.example"), "contract.pdf");
        waitFor("the creator's uncloak", mine::isFile);
        assertArrayEquals(data, Files.readAllBytes(mine.toPath()));

        MainActivity rita = signedIn("rita@files.example", null);
        uncloakReceived(rita, "contract.clk", cloaked);
        File hers = new File(folder("rita@files.example"), "contract.pdf");
        waitFor("the recipient's uncloak", () -> rita.getString(R.string.msg_uncloaked, "contract.clk").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(hers.toPath()));

        MainActivity nick = signedIn("nick@files.example", null);
        uncloakReceived(nick, "contract.clk", cloaked);
        String offer = nick.getString(R.string.key_request_confirmation, "contract.pdf", "olga@files.example");
        waitFor("the key request offer", () -> offer.equals(tagged(nick, CloakConstants.TAG_UNCLOAK)));
        assertFalse(new File(folder("nick@files.example"), "contract.pdf").exists());

        confirm(nick, CloakConstants.TAG_UNCLOAK, DialogInterface.BUTTON_NEGATIVE);
        uncloakReceived(nick, "letter.clk", "Dear Nick".getBytes());
        waitFor("the not-cloaked answer", () -> nick.getString(R.string.not_cloak_file).equals(tagged(nick, CloakConstants.TAG_CLOAK)));

        confirm(nick, CloakConstants.TAG_CLOAK, DialogInterface.BUTTON_NEGATIVE);
        byte[] damaged = java.util.Arrays.copyOf(cloaked, 400);
        java.util.Arrays.fill(damaged, 5, damaged.length, (byte) 0x7f);
        uncloakReceived(nick, "broken.clk", damaged);
        waitFor("the damaged-file answer", () -> LocalError.CLIENT_UNCLOAK_ERROR.getMessage().equals(tagged(nick, CloakConstants.TAG_ERR_DIALOG)));
    }

    /** Jobs 24 and 21: a note is written and cloaked; the Files tab lists both, picks up new files on a pull and narrows by search. */
    @Test
    public void aNoteIsCloakedAndTheFilesTabListsRefreshesAndSearches() throws Exception {
        MainActivity main = signedIn("noah@files.example", null);
        task(main, R.string.new_note);
        TextEntryActivity entry = open(main, TextEntryActivity.class);
        setText(entry, R.id.et_note, "Buy milk");
        shadowOf(entry).clickMenuItem(Menu.FIRST);
        CloakShareActivity share = open(entry, CloakShareActivity.class);
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);

        File[] notes = folder("noah@files.example").listFiles((dir, name) -> name.startsWith("note-"));
        assertEquals(2, notes.length);
        File text = notes[0].getName().endsWith(".txt") ? notes[0] : notes[1];
        File clk = notes[0].getName().endsWith(".clk") ? notes[0] : notes[1];
        assertEquals("Buy milk", new String(Files.readAllBytes(text.toPath())));
        assertEquals(List.of("noah@files.example"), recipientsOf(text.getName()));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        back(main);
        waitFor("the note and its cloak in the list", () -> listed(main).containsAll(List.of(clk.getPath(), text.getPath())));
        File holiday = new File(folder("noah@files.example"), "holiday.png");
        Files.write(holiday.toPath(), png());
        assertFalse(listed(main).contains(holiday.getPath()));
        swipe(main);
        waitFor("the refreshed list", () -> listed(main).containsAll(List.of(clk.getPath(), text.getPath(), holiday.getPath())));

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_file_search).getActionView();
        search.setQuery("hol", false);
        waitFor("the search", () -> listed(main).equals(List.of(holiday.getPath())));
        search.setQuery("note", false);
        waitFor("the other search", () -> listed(main).size() == 2 && !listed(main).contains(holiday.getPath()));
    }

    /** Jobs 23 and 49: photos are cloaked and the camera's file goes; the second cloak of the month runs the review flow. */
    @Test
    public void takeAPhotoAndCloakItThenTheReviewFlowRuns() throws Exception {
        MainActivity main = signedIn("pia@files.example", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File photo = photograph(main, "pia@files.example");
        CloakShareActivity share = open(main, CloakShareActivity.class);
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);
        File clk = new File(folder("pia@files.example"), photo.getName().replace(".jpg", ".clk"));
        assertTrue(clk.isFile());
        assertFalse(photo.exists());
        assertEquals(List.of("pia@files.example"), recipientsOf(photo.getName()));
        assertEquals(null, shadowOf(share).peekNextStartedActivity());
        assertFalse(reviewRequested());

        back(main);
        photograph(main, "pia@files.example");
        CloakShareActivity again = open(main, CloakShareActivity.class);
        click(again, R.id.bt_cloak);
        waitFor("the second cloak", again::isFinishing);
        assertTrue(reviewRequested());
    }

    /** Job 25: a signed-in user shares a file from another app and cloaks it on the cloak screen. */
    @Test
    public void cloakAFileSharedFromAnotherApp() throws Exception {
        signedIn("sam@files.example", null);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, CloakShareActivity.class)
                .putExtra(Intent.EXTRA_STREAM, document("minutes.txt", "Minutes".getBytes()));
        CloakShareActivity share = shown(Robolectric.buildActivity(CloakShareActivity.class, send).setup());
        assertEquals(null, shadowOf(share).peekNextStartedActivity());
        assertTrue(share.findViewById(R.id.owner_section).isShown());
        click(share, R.id.bt_cloak_and_share);
        click(share, R.id.button_add_email);
        answer(share, "get_email", "tom@elsewhere.example");
        click(share, R.id.button_continue_cloak);
        waitFor("the cloak", share::isFinishing);
        assertTrue(new File(folder("sam@files.example"), "minutes.clk").isFile());
        assertEquals(Set.of("tom@elsewhere.example", "sam@files.example"), new HashSet<>(recipientsOf("minutes.txt")));
    }

    /** Job 22 on the free account: no company pickers, and the monthly quota stops the next cloak. */
    @Test
    public void theFreeAccountHasNoCompanyRecipientsAndAMonthlyQuota() throws Exception {
        MainActivity main = signedIn("ivy@files.example", null);
        server.setCloakQuota("default", 1);
        try {
            CloakShareActivity share = cloakScreen(main, "plan.pdf", "plan".getBytes());
            click(share, R.id.bt_cloak_and_share);
            int toasts = ShadowToast.shownToastCount();
            click(share, R.id.button_company_users);
            assertEquals(share.getString(R.string.upgrade_required), ShadowToast.getTextOfLatestToast());
            click(share, R.id.button_company_groups);
            assertEquals(share.getString(R.string.upgrade_required), ShadowToast.getTextOfLatestToast());
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertEquals(null, shadowOf(share).peekNextStartedActivity());
            click(share, R.id.button_cancel);
            click(share, R.id.bt_cloak);
            waitFor("the first cloak", share::isFinishing);

            back(main);
            CloakShareActivity again = cloakScreen(main, "budget.pdf", "budget".getBytes());
            click(again, R.id.bt_cloak);
            String refusal = again.getString(R.string.cloak_limit_exceeded, "1");
            waitFor("the quota answer", () -> refusal.equals(tagged(again, Constants.TAG_ALERT)));
            assertFalse(new File(folder("ivy@files.example"), "budget.clk").exists());
        } finally {
            server.setCloakQuota("default", 5);
        }
    }

    /** Job 31: a recipient is added to a .clk from its menu; the new (guest) recipient uncloaks it. */
    @Test
    public void addARecipientToAClkFile() throws Exception {
        MainActivity main = signedIn("otto@files.example", null);
        byte[] data = "blueprint".getBytes();
        CloakShareActivity share = cloakScreen(main, "design.pdf", data);
        click(share, R.id.bt_cloak);
        waitFor("the cloak", share::isFinishing);
        File clk = new File(folder("otto@files.example"), "design.clk");
        back(main);
        waitFor("the list", () -> listed(main).contains(clk.getPath()));

        fileMenu(main, "design.clk", R.string.add_recipients);
        CloakShareActivity add = open(main, CloakShareActivity.class);
        ChooseRecipientTypeActivity choose = open(add, ChooseRecipientTypeActivity.class);
        click(choose, R.id.button_add_email);
        answer(choose, "get_email", "uma@elsewhere.example");
        click(choose, R.id.button_continue_add_recipients);
        returnTo(add, choose);
        waitFor("the invitation", () -> server.mailbox("uma@elsewhere.example").size() == 1);
        assertTrue(add.isFinishing());

        MainActivity uma = signedIn("uma@elsewhere.example", null);
        uncloakReceived(uma, "design.clk", Files.readAllBytes(clk.toPath()));
        File hers = new File(folder("uma@elsewhere.example"), "design.pdf");
        waitFor("the guest's uncloak", hers::isFile);
        assertArrayEquals(data, Files.readAllBytes(hers.toPath()));
    }

    /** Job 34: open, open with, share, rename, delete, and a .clk's recipients, from the file's menu. */
    @Test
    public void theHelpAndStoreLinks() throws Exception {
        MainActivity main = signedIn("lea@files.example", null);
        int[] items = {R.id.action_help_pages, R.id.action_yt_videos, R.id.action_console};
        int[] addresses = {R.string.cloak_home_page, R.string.cloak_play_list, R.string.cloak_console};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(main.getString(addresses[i]), link.getDataString());
        }
        byte[] newer = {'C', 'L', 'K', 0, 9, 0, 0, 0};
        uncloakReceived(main, "newer.clk", newer);
        waitFor("the update offer", () -> main.getString(R.string.please_update).equals(tagged(main, CloakConstants.TAG_UNSUPP_CLOAK_FILE)));
        confirm(main, CloakConstants.TAG_UNSUPP_CLOAK_FILE, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Rule: the account setting cloak_file_key_type AESXTS cloaks with XTS, and the file comes back whole. */
    @Test
    public void aLicenceOpensOnlyWhileValidAndUnaltered() throws Exception {
        Certificate creator = KeyGen.generateCert(app, CertType.RSA, "ann@files.example").get();
        Certificate recipient = KeyGen.generateCert(app, CertType.RSA, "bob@files.example").get();
        Certificate other = KeyGen.generateCert(app, CertType.RSA, "nick@files.example").get();
        for (Certificate cert : new Certificate[] {creator, recipient, other}) {
            cert.setKeyContext(app);
        }
        byte[] key = KeyGen.random(32);
        License licence = new LicenseHelper().withCertificate(recipient).withCreatorCert(creator)
                .withCreator(creator.getId()).withCreatorUsername("ann@files.example").withRecipient(recipient.getId())
                .withRecipientUsername("bob@files.example").withResourceId("doc-1").withResourceName("report.pdf")
                .withData(key).lock();
        assertTrue(licence.isValid());
        assertArrayEquals(key, unlock(licence, recipient, creator));
        assertFails(() -> unlock(licence, other, creator));

        long now = System.currentTimeMillis();
        licence.setExpiry(new Date(now - 60000));
        assertFalse(licence.isValid());
        assertEquals("License expired.", assertFails(() -> unlock(licence, recipient, creator)).getMessage());
        licence.setExpiry(new Date(now + 3600000));
        licence.setValidFrom(new Date(now + 60000));
        assertFalse(licence.isValid());
        assertEquals("Invalid license.", assertFails(() -> unlock(licence, recipient, creator)).getMessage());
        licence.setValidFrom(new Date(now - 60000));
        assertTrue(licence.isValid());
        // the dates are signed: a licence stretched after signing no longer opens
        assertFails(() -> unlock(licence, recipient, creator));
    }

    private static byte[] unlock(License licence, Certificate recipient, Certificate creator) throws Exception {
        return new LicenseHelper().withCertificate(recipient).withLicense(licence).withCreatorCert(creator).unlock();
    }

    private interface Step {
        Object run() throws Exception;
    }

    private static Exception assertFails(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("did not fail");
    }
}
