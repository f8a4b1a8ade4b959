package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.FileFragment;
import com.ralvadex.db.query.CloakCerts;
import com.ralvadex.ui.BaseDialog;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host side of the file jobs: users signed in and out through the screens, screens kept in front of or behind
 * each other as Android keeps them, and what other apps hand over (a picked file, a photo, a contact) delivered so.
 */
public abstract class FileJobsHost extends AppTestBase {

    static final String PASSWORD = "Passw0rd1";
    static final String DOCUMENTS = "com.example.documents";
    static final String CONTACTS = "com.android.contacts";

    /** Other apps' content: a documents app's files (name and size) and the phone's contacts (e-mail rows). */
    public static class OtherApp extends ContentProvider {
        static final List<Object[]> CONTACT_ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (CONTACTS.equals(uri.getAuthority())) {
                MatrixCursor contacts = new MatrixCursor(new String[] {Email._ID, Email.CONTACT_ID, Email.LOOKUP_KEY,
                        Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS});
                CONTACT_ROWS.forEach(contacts::addRow);
                return contacts;
            }
            MatrixCursor file = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            file.addRow(new Object[] {uri.getLastPathSegment(), new File(getContext().getCacheDir(), "documents/" + uri.getLastPathSegment()).length()});
            return file;
        }

        @Override
        public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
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

    /** The screens up, oldest first; those behind the front one are stopped. */
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    private MainActivity current;

    /** The screens close as the process goes, so none is left listening for the next test's results. */
    @After
    public void closeScreens() {
        new ArrayList<>(screens.keySet()).forEach(this::close);
    }

    /** A user of the replacement signed in on this app (the last one signed out first), with their certificate. */
    @SuppressWarnings("unchecked")
    MainActivity signedIn(String email, String account) {
        if (current != null) {
            back(current);
            signOut((ActivityController<MainActivity>) screens.remove(current));
        }
        new ArrayList<>(screens.keySet()).forEach(this::close);
        server.addUser(email, PASSWORD, account, null);
        ActivityController<MainActivity> main = signIn(email, PASSWORD);
        screens.put(main.get(), main);
        waitFor("the certificate of " + email, () -> CloakCerts.findLatest(app, email, false, true) != null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the sign-in started is done with
        }
        current = main.get();
        return current;
    }

    /** Starts the screen the given one asked for in front of it. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        Intent request = shadowOf(from).peekNextStartedActivity();
        ActivityController<T> controller = next(from, type);
        hide(from);
        requests.put(controller.get(), request);
        return shown(controller);
    }

    /** Keeps a screen started by another app's intent among the screens. */
    <T extends Activity> T shown(ActivityController<T> controller) {
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Back on a screen: those in front of it are left, and it comes to the front again. */
    void back(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Activity> all = new ArrayList<>(screens.keySet());
        for (Activity front : all.subList(all.indexOf(screen) + 1, all.size())) {
            front.finish();
            close(front);
        }
        show(screen);
    }

    /** Hands a finished screen's result to the one that asked for it, which comes to the front again. */
    void returnTo(Activity caller, Activity picker) {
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
        if (screens.containsKey(screen) && stopped.add(screen)) {
            screens.get(screen).pause().stop();
        }
    }

    private void show(Activity screen) {
        if (screens.containsKey(screen) && !screen.isFinishing() && stopped.remove(screen)) {
            screens.get(screen).restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close(Activity screen) {
        ActivityController<?> controller = screens.remove(screen);
        if (!stopped.remove(screen)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** A file a documents app offers, as the content URI a picker hands back. */
    Uri document(String name, byte[] data) throws Exception {
        Robolectric.setupContentProvider(OtherApp.class, DOCUMENTS);
        File file = new File(app.getCacheDir(), "documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        Uri uri = Uri.parse("content://" + DOCUMENTS + "/" + name);
        // served as a stream: Robolectric on this JDK cannot close a file descriptor's stream
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Puts rows in the phone's contacts. */
    void contacts(Object[]... rows) {
        OtherApp.CONTACT_ROWS.clear();
        OtherApp.CONTACT_ROWS.addAll(List.of(rows));
        Robolectric.setupContentProvider(OtherApp.class, CONTACTS);
    }

    /** Taps the task button of the Files tab and picks a task. */
    static void task(MainActivity main, int label) {
        click(main, R.id.fab);
        choose(ShadowDialog.getLatestDialog().findViewById(R.id.lv_task), main.getString(label));
    }

    private static void choose(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Picks a document in the system chooser the task opened. */
    void pick(MainActivity main, Uri document) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        answerFor(main, chooser, new Intent().setData(document));
    }

    /** Opens the cloak screen on a picked document. */
    CloakShareActivity cloakScreen(MainActivity main, String name, byte[] data) throws Exception {
        task(main, R.string.action_cloak);
        pick(main, document(name, data));
        return open(main, CloakShareActivity.class);
    }

    /** Uncloaks a .clk received from another app. */
    void uncloakReceived(MainActivity main, String name, byte[] clk) throws Exception {
        task(main, R.string.action_uncloak);
        pick(main, document(name, clk));
    }

    /** Takes a photo: the camera writes the file the app named and reports success. */
    File photograph(MainActivity main, String user) throws Exception {
        task(main, R.string.new_picture);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(folder(user), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Files.write(photo.toPath(), png());
        answerFor(main, capture, null);
        return photo;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File folder(String user) {
        return new File(app.getExternalFilesDir("Documents"), "Cloak/" + user);
    }

    /** Types into the text dialog of that tag and taps OK. */
    static void answer(FragmentActivity activity, String tag, String text) {
        Dialog dialog = dialog(activity, tag).getDialog();
        ((TextView) dialog.findViewById(R.id.et_text)).setText(text);
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the alert dialog of that tag. */
    static void confirm(FragmentActivity activity, String tag, int button) {
        BaseDialog dialog = dialog(activity, tag);
        assertNotNull("no dialog " + tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a picker's list that shows the text. */
    static void tapRow(Activity picker, int listId, String text) {
        RecyclerView list = picker.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static ListView fileList(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FileFragment) main.pagerAdapter.getItem(0)).getListView();
    }

    /** The paths of the Files tab's rows. */
    static List<String> listed(MainActivity main) {
        ListView list = fileList(main);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            paths.add(row.getString(row.getColumnIndexOrThrow("path")));
        }
        return paths;
    }

    /** Taps the row of a file (by its file name) in the Files tab and picks an item of its menu. */
    static void fileMenu(MainActivity main, String name, int item) {
        ListView list = fileList(main);
        int row = listed(main).stream().map(path -> new File(path).getName()).toList().indexOf(name);
        assertTrue("no row " + name, row >= 0);
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
        choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), main.getString(item));
    }

    /**
     * Pulls the Files tab down, until the list shows what the refresh found. The spinner moves by animations that
     * run only as the screen is drawn; each is ended as its last frame would end it.
     */
    void swipe(MainActivity main) throws ReflectiveOperationException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) ((FileFragment) main.pagerAdapter.getItem(0)).getView();
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinner.setAccessible(true);
        Animation.AnimationListener settled = (Animation.AnimationListener) spinner.get(layout);
        settled.onAnimationEnd(null);
        fileList(main).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        assertTrue(layout.isRefreshing());
        settled.onAnimationEnd(null);
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the refresh", () -> !layout.isRefreshing() && loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
    }

    /** The recipients of the licences on the replacement for a document name. */
    static List<String> recipientsOf(String resourceName) {
        List<String> recipients = new ArrayList<>();
        for (JsonNode licence : server.licenses()) {
            if (resourceName.equals(licence.path("resource_name").asText())) {
                recipients.add(licence.path("recipient").asText());
            }
        }
        return recipients;
    }

    /** Whether the review flow ran: its debug path (FakeReviewManager) leaves the PendingIntent of its review info. */
    boolean reviewRequested() {
        return PendingIntent.getBroadcast(app, 0, new Intent(), PendingIntent.FLAG_NO_CREATE) != null;
    }
}
