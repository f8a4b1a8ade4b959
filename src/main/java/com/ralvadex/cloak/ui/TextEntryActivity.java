package com.ralvadex.cloak.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.ChatConstants;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes a new note or edits a text file, then cloaks it. Without an extra the note starts empty
 * and is saved as a new "note-&lt;date&gt;.txt" in the user's Cloak folder; with
 * CloakConstants.EX_PATH the file at that path is shown and saved back in place. "Cloak" saves
 * the text and opens the cloak screen on the file, as cloaking a file from the file list does.
 */
public class TextEntryActivity extends CloakActivity {

    private static final String STATE_PATH = "text_entry_path";
    private static final int MENU_CLOAK = Menu.FIRST;
    private static final int MENU_SAVE = Menu.FIRST + 1;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private EditText mText;

    /**
     * File the text is saved to; null for a new note until it is first saved.
     */
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_entry);
        setupActionBar();
        mText = (EditText) findViewById(R.id.et_note);

        if (savedInstanceState != null) {
            // The EditText restores its own text; only the file it belongs to is kept here.
            mPath = savedInstanceState.getString(STATE_PATH);
        } else {
            mPath = getIntent().getStringExtra(CloakConstants.EX_PATH);
            if (!TextUtil.isEmpty(mPath)) {
                try {
                    byte[] bytes = FileUtil.getFileBytes(this, mPath);
                    mText.setText(bytes == null ? "" : new String(bytes, UTF8));
                } catch (IOException e) {
                    Log.e(LogUtil.getTag(), "Unable to read text file: " + mPath, e);
                    Dialogs.showToast(this, R.string.error_file_access);
                    finish();
                    return;
                }
            }
        }
        setActionBarTitle(TextUtil.isEmpty(mPath) ? getString(R.string.new_note)
                : new File(mPath).getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, mPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_CLOAK, Menu.NONE, R.string.action_cloak)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save_note)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_SAVE:
                if (save() != null) {
                    Dialogs.showToast(this, R.string.note_saved);
                }
                return true;
            case MENU_CLOAK:
                File file = save();
                if (file != null) {
                    startCloak(file);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the text to the note's file, creating it for a new note. Returns null, after telling
     * the user, when the text is blank or cannot be written.
     */
    private File save() {
        String text = mText.getText().toString();
        if (TextUtil.isEmpty(text.trim())) {
            Dialogs.showToast(this, R.string.note_empty);
            return null;
        }
        File file = TextUtil.isEmpty(mPath)
                ? FileUtil.createTextFile(this, FileUtil.CLOAK_CATEGORY) : new File(mPath);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(UTF8));
            out.flush();
        } catch (IOException e) {
            Log.e(LogUtil.getTag(), "Unable to write note: " + file, e);
            Dialogs.showToast(this, R.string.error_file_access);
            return null;
        } finally {
            ResourceUtil.tryClose(out);
        }
        mPath = file.getAbsolutePath();
        setActionBarTitle(file.getName());
        Log.d(LogUtil.getTag(), "Note saved: " + mPath);
        return file;
    }

    /**
     * Text is not an image, so the share flow is used, named after the file without its
     * extension. A file outside the FileProvider's folders is passed as a file URI.
     */
    private void startCloak(File file) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(this, ChatConstants.FILE_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.w(LogUtil.getTag(), "File outside the provider's folders: " + file);
            uri = Uri.fromFile(file);
        }
        startActivity(CloakShareActivity.Mode.CLOAK_SHARE.getIntent(this)
                .putExtra(CloakShareActivity.EX_FILENAME, FileUtil.removeExtension(file.getName()))
                .setData(uri));
        finish();
    }
}
