package com.ralvadex.cloak.chat.client;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.utils.ChatConstants;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.data.SecureCacheInputStream;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.query.Files;
import com.ralvadex.db.query.ResourceKeys;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.DownloadFileInput;
import com.ralvadex.service.model.DownloadFileOutput;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Base of the screens that show one chat attachment, named by the local id of its message in the
 * extra "ex_message_id". The file is read from the secure file cache with the group key it was
 * shared under, as ClkUncloakActivity does for .clk files; when it is not there yet it is
 * downloaded first. Subclasses set their layout, which holds a ProgressBar with the id
 * attachment_progress, call loadAttachment and show the bytes in showContent.
 */
public abstract class AttachmentViewerActivity extends CloakActivity {

    protected ChatMessage msg;
    protected ProgressBar progressBar;

    /**
     * Shows the attachment's content. Runs on the main thread.
     */
    protected abstract void showContent(byte[] content) throws Exception;

    /**
     * Finds the message and shows its file, starting a download when the file is not stored
     * locally. Call after setContentView.
     */
    protected void loadAttachment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = (ProgressBar) findViewById(R.id.attachment_progress);
        progressBar.setMax(100);

        // Saved state first, so a recreated screen keeps its message; then the intent.
        long msgId = state.getFieldAsLong(ChatConstants.EX_MESSAGE_ID, -1L);
        if (msgId <= 0) {
            Intent i = getIntent();
            if (i != null) {
                msgId = i.getLongExtra(ChatConstants.EX_MESSAGE_ID, -1L);
                state.setFieldValue(ChatConstants.EX_MESSAGE_ID, msgId);
            }
        }
        if (msgId > 0) {
            msg = ChatMessages.find(this, msgId);
        }
        if (msg == null || TextUtil.isEmpty(msg.contentFileId.get())) {
            Log.w(LogUtil.getTag(), "No attachment for message: " + msgId);
            Dialogs.showToast(this, R.string.err_loading_attachment);
            finish();
            return;
        }

        String fileName = msg.contentFileName.get();
        if (!TextUtil.isEmpty(fileName) && getSupportActionBar() != null) {
            try {
                // Names are stored URL-encoded.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.w(LogUtil.getTag(), "Unable to decode file name: " + fileName);
            }
            getSupportActionBar().setTitle(fileName);
        }

        if (!showFile()) {
            Toast.makeText(this, R.string.downloading, Toast.LENGTH_LONG).show();
            DownloadFileInput input = new DownloadFileInput();
            input.fileId.set(msg.contentFileId.get());
            input.fromUser.set(msg.sender.get());
            BaseOperations.DOWNLOAD_FILE.start(this, input);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the whole file from the secure cache. False when its metadata, its access key, the
     * group key or any of its slices is not stored yet, or it cannot be shown.
     */
    private boolean showFile() {
        String fileId = msg.contentFileId.get();
        FileMetadata file = Files.find(this, fileId);
        if (file == null) {
            Log.d(LogUtil.getTag(), "No local metadata for file: " + fileId);
            return false;
        }
        FileAccessKey keyData = Files.findValidKey(this, fileId);
        if (keyData == null) {
            Log.d(LogUtil.getTag(), "No valid access key for file: " + fileId);
            return false;
        }
        ResourceKey groupKey = ResourceKeys.getKey(this, keyData.resourceType.get(),
                keyData.resourceId.get(), keyData.keyId.get(), false);
        if (groupKey == null) {
            Log.d(LogUtil.getTag(), "No resource key for access key: " + keyData.keyId.get());
            return false;
        }
        SecureCacheInputStream in = null;
        try {
            // The access key is itself AES-CBC encrypted with the group key.
            byte[] keyBytes = AesCipher.cbc().decrypt(keyData.data.asBytes())
                    .withKey(groupKey.data.asBytes()).asBytes();
            in = new SecureCacheInputStream(this, file, keyBytes);
            byte[] content = StreamUtil.readAsBytes(in);
            showContent(content);
            Log.d(LogUtil.getTag(), "Attachment shown: " + fileId);
            return true;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to show attachment from secure cache.", ex);
            return false;
        } finally {
            ResourceUtil.tryClose(in);
        }
    }

    @ResponseHandler(DownloadFileOutput.class)
    public void handleFileDownload(Intent intent, DownloadFileOutput r) {
        // Downloads started elsewhere report here too; only this message's file counts.
        if (msg == null || !r.fileId.equalsValue(msg.contentFileId.get())) {
            return;
        }
        if (!r.completed.isTrue()) {
            long total = r.total.orElse(0L);
            if (total > 0) {
                progressBar.setProgress((int) (r.progress.orElse(0L) * 100 / total));
            }
            return;
        }
        progressBar.setVisibility(View.GONE);
        // No second download is started, so a file that still cannot be read ends here.
        if (!r.successful.isTrue() || !showFile()) {
            Dialogs.showToast(this, R.string.err_loading_attachment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
