/*
 * Shows the file attached to one chat message in a fullscreen viewer that switches between a PDF
 * view, a zoomable image view and a scrolling text view. onCreate finds the message id in saved
 * state or in the launching intent. loadFile then tries three sources in turn: an uncloaked copy,
 * a cloaked copy in the cloak directory, and decrypting the stored file with a resource key. Only
 * when all three fail does it start a download. Download and uncloak results arrive through the
 * two @ResponseHandler methods, which update the shared progress bar and then call loadFile or
 * showViewer again. Taps on any viewer call toggle, which runs hide or show; their second stages
 * run later on mHideHandler.
 */
package com.ralvadex.cloak.chat.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.cloak.utils.CloakHelper;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.ViewerHelper;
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
import com.ralvadex.service.model.UncloakFileOutput;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PDF viewer's load and page-change listeners so that showViewer can pass this
 * activity to the PDF builder.
 */
public class ClkUncloakActivity extends CloakActivity implements OnLoadCompleteListener, OnPageChangeListener {

    /**
     * Extra key for the file Uri placed in the result intent when showViewer cannot display a
     * document type and finishes.
     */
    public static final String RES_CLK_UNCLOAK = "res_clk_uncloak";
    protected View mControlsView;
    protected PDFView mPdfContentView;
    protected ImageViewTouch mImageContentView;
    protected TextView mTextContentView;
    protected TextView mSpacerView;
    protected ScrollView mScrollView;
    protected ProgressBar progressBar;
    /**
     * Set in uncloakFile when an original already exists, and in handleUncloak from the response.
     * In this class it is otherwise only read by the IOException log in showViewer.
     */
    protected Uri cloakedFileUri;
    /**
     * Stays null when no positive message id is found, and then onCreate loads nothing and the
     * screen stays empty.
     */
    protected ChatMessage msg;
    /**
     * Whether the action bar and viewer controls are currently shown.
     */
    protected boolean mVisible;
    /**
     * Delay in milliseconds between the first stage of hide or show and its second stage, which is
     * posted as a runnable.
     */
    protected static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. Both
     * hide and show cancel the other's pending runnable here, so a fast double tap cannot let an
     * older stage undo a newer one.
     */
    protected final Handler mHideHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clk_viewer);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts true so that the first tap on a viewer goes to hide.
        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mPdfContentView = (PDFView)findViewById(R.id.pdf_content);
        mImageContentView = (ImageViewTouch) findViewById(R.id.imageview);
        mTextContentView = (TextView) findViewById(R.id.tv_text);
        mSpacerView = (TextView) findViewById(R.id.tv_spacer);
        mScrollView = (ScrollView) findViewById(R.id.sv_text);
        progressBar = (ProgressBar)findViewById(R.id.loading);
        // Progress is kept as a percentage, matching the 0 to 100 values that both response
        // handlers compute.
        progressBar.setMax(100);
        // Set up the user interaction
        mPdfContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LogUtil.getTag(),"PDF View tapped");
                toggle();
            }
        });

        mImageContentView.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        Log.d(LogUtil.getTag(),"mImageContentView.setSingleTapListener");
                        toggle();
                    }
                }
        );

        mTextContentView.setMovementMethod(new ScrollingMovementMethod());
        mTextContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogUtil.getTag(),"Text View tapped");
                toggle();
            }});

        ImageButton bt_close = (ImageButton)findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogUtil.getTag(),"bt_close clicked");
                finish();
            }
        });
        // The close listener stays attached but cannot be reached while the button is GONE, so
        // Up/Home in onOptionsItemSelected is the way out.
        bt_close.setVisibility(View.GONE);

        // Saved state is read first so that a recreated activity reuses the id from its first
        // launch. The intent is read only when that value is missing or not positive. The result
        // is written back to state, and it is -1 if the intent has no extra.
        long msgId = state.getFieldAsLong("ex_message_id",-1L);

        if(msgId <= 0) {
            Intent i = getIntent();

            if (i != null) {
                msgId = i.getLongExtra("ex_message_id", -1L);
                state.setFieldValue("ex_message_id", msgId);
            }
        }

        // Ids of zero or less count as absent, so msg stays null.
        if(msgId > 0) {
            msg = ChatMessages.find(this, msgId);
        }

        if(msg != null){
            String fileId = msg.contentFileId.get();
            String fileName = msg.contentFileName.get();
            String sender = msg.sender.get();
            Log.d(LogUtil.getTag(),"Has file ID: " + fileId);

            // A false result means there is neither a local copy nor a usable key. A download of
            // the file is then requested from the message's sender, and the progress bar stays
            // visible until handleFileDownload reports completion.
            if(!loadFile(fileId, fileName)){
                Toast.makeText(this, R.string.downloading, Toast.LENGTH_LONG).show();
                DownloadFileInput input = new DownloadFileInput();
                input.fileId.set(fileId);
                input.fromUser.set(sender);
                BaseOperations.DOWNLOAD_FILE.start(this, input);
                progressBar.setVisibility(View.VISIBLE);
            }

            // When the file name is empty, the action bar keeps its default title.
            String title = msg.contentFileName.get();
            if(!TextUtil.isEmpty(title))
                getSupportActionBar().setTitle(title);
        }
    }

    @ResponseHandler(DownloadFileOutput.class)
    public void handleFileDownload(Intent intent, DownloadFileOutput r){
        if(r.completed.isTrue()){
            if(progressBar != null)
                progressBar.setVisibility(View.GONE);
            hide();

            if(r.successful.isTrue()){
                String fileId = msg.contentFileId.get();
                String fileName = msg.contentFileName.get();

                // Every download result reaches this handler, including downloads started
                // elsewhere, so a result for another file id returns quietly with no toast.
                if(!r.fileId.equalsValue(fileId)){ // Not initiated by this
                    Log.d(LogUtil.getTag(),"Completed file is not initiated by this.");
                    return;
                }

                if(loadFile(fileId, fileName)){
                    Log.d(LogUtil.getTag(),"Clk file loaded: " + fileId);
                    return;
                }
            }
            Dialogs.showToast(this, R.string.err_loading_clk_file);
        }else{
            Log.d(LogUtil.getTag(),"Progress update: " +  r.progress.get());
            Log.d(LogUtil.getTag(),"Progress update: " +  r.total.get());
            // Multiplying by 100.0 makes the division floating point so that small ratios are not
            // cut to zero. For example, progress 3 of total 12 gives 300.0 / 12 = 25.0, which
            // rounds to 25.
            int progress = (int) Math.round(r.progress.get().intValue() * 100.0 / r.total.get().intValue());
            progressBar.setProgress(progress);
        }


    }

    /**
     * Returns true as soon as one source has been handed to the viewer or to uncloaking. A false
     * result tells the caller to download. The name stored in FileMetadata replaces the name
     * passed in, because local copies are looked up by file name.
     */
    private boolean loadFile(String fileId, String fileName){
        if(TextUtil.isEmpty(fileId)){
            Log.w(LogUtil.getTag(), "File ID cannot be empty.");
            return false;
        }
        Log.d(LogUtil.getTag(), "In ClkUncloakActivity loadFile fileId " + fileId);
        // With no metadata record, nothing below runs and the method returns false.
        FileMetadata file = Files.find(this, fileId);
        Log.d(LogUtil.getTag(), "In ClkUncloakActivity loadFile file " + file);
        if(file != null) {
            String actualFileName = file.fileName.get();
            if(!TextUtil.isEmpty(actualFileName))
                fileName = actualFileName;
            //Check uncloaked file exists
            if (FileUtil.uncloakedFileExists(this, fileName)) {
                showViewer(FileUtil.getOrigFilePath(this, fileName));
                hide();
                return true;
            }

            //Check clk file exists
            if (FileUtil.fileExistsInCloakDir(this, fileName)) { //If clk file exists, uncloak it
                Log.d(LogUtil.getTag(),"In ClkUncloakActivity, clk file exists");
                uncloakFile(FileUtil.getFileUriInCloakDir(this, fileName), fileName);
                hide();
                return true;
            }

            //If not, check resource and uncloak it
            FileAccessKey keyData = Files.findValidKey(this, fileId);

            if (keyData != null) {
                ResourceKey myKey = ResourceKeys.getKey(this, keyData.resourceType.get(),
                        keyData.resourceId.get(), keyData.keyId.get(), false);

                if (myKey != null) {
                    SecureCacheInputStream in = null;
                    try {
                        // Two levels of keys: the file key is AES-CBC decrypted with the resource
                        // key, and the result then decrypts the file content read through
                        // SecureCacheInputStream. Any exception from unwrapping, reading or
                        // writing is logged, and the method falls through to return false, which
                        // starts a download.
                        byte[] keyBytes = AesCipher.cbc().decrypt(keyData.data.asBytes()).withKey(myKey.data.asBytes()).asBytes();
                        in = new SecureCacheInputStream(this, file, keyBytes);
                        byte[] fileBytes = StreamUtil.readAsBytes(in);
                        Log.d(LogUtil.getTag(), "Clk file loaded.");
                        Log.d(LogUtil.getTag(),"In ClkUncloakActivity loadFile fileName " + fileName);
                        // The bytes are written to a user file and then go through the same
                        // uncloakFile path as a file already in the cloak directory.
                        Uri clkFileuri =  FileUtil.writeBytesToUserFile(getContext(), fileBytes, fileName, false);
                        uncloakFile(clkFileuri, fileName);
                        return true;
                    } catch (Exception ex) {
                        Log.w(LogUtil.getTag(), "Failed to read from secure stream.", ex);
                    } finally {
                        // Runs on the success return as well as after an exception, so the stream
                        // is closed on both paths. The stream may still be null if the key unwrap
                        // failed.
                        ResourceUtil.tryClose(in);
                    }
                }
            } else {
                // This branch covers only a missing key record. When a record exists but the
                // resource key lookup gives null, the code skips this log and goes straight to the
                // NOT loaded message.
                Log.d(LogUtil.getTag(),"Key error: " + keyData);
            }
        }
        Log.d(LogUtil.getTag(), "Clk file NOT loaded.");
        return false;
    }

    /**
     * When no original exists yet, it resets the progress bar to 0 and starts an uncloak that runs
     * apart from this call, whose result reaches handleUncloak. Otherwise it keeps the given Uri
     * and opens the existing original right away.
     */
    protected void uncloakFile(Uri fileUri, String fileName){
        String origFilePath = FileUtil.getOrigFilePath(getContext(),  fileName);
        if(origFilePath == null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            CloakHelper.uncloakFile(this, fileUri, fileName);
        } else {
            cloakedFileUri = fileUri;
            showViewer(origFilePath);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * mVisible records which stage ran last, so each tap flips between hide and show.
     */
    protected void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The action bar and controls go away at once, and the spacer collapses to 0 so text can move
     * up into the space. Any pending show stage is cancelled before the system-bar stage is
     * scheduled.
     */
    private void hide(){
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
        mControlsView.setVisibility(View.GONE);
        mVisible = false;
        mSpacerView.setHeight(0);
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Setting only the two layout flags clears the low-profile, fullscreen and hide-navigation
     * flags, so the system bars come back while the content keeps its fullscreen layout. The
     * action bar and controls reappear after the delay.
     */
    private void show(){
        mPdfContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mImageContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mTextContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
        // Sizes the spacer in pixels from the action bar height plus 25 dp. For example, at
        // density 2 with a 112 px action bar, the spacer is set to 162 px.
        int height = ViewerHelper.getActionBarHeight(this);
        mSpacerView.setHeight(height + ImageUtil.convertDpToPixel(25));
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Applies the immersive flags to all three viewers, because any one of them may be the visible
     * view. With IMMERSIVE_STICKY, a swipe from the edge shows the system bars only for a short
     * time.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mPdfContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mImageContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mTextContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Second stage of show. It runs only if a later hide has not removed it from mHideHandler
     * first.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up/Home finishes the activity instead of going to a parent screen, so the user returns
        // to whatever launched it.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    // Response handlers

    @ResponseHandler(UncloakFileOutput.class)
    public void handleUncloak(Intent intent, UncloakFileOutput r) {
        // Gets uncloak progress and the final result. On completion it dismisses open dialogs,
        // hides the progress bar, and either opens the viewer or shows an error dialog chosen by
        // the error code.
        Log.d(LogUtil.getTag(), "In ClkUncloakActivity handleUncloak responsehandler");
        if (r.completed.isTrue()) {
            // The error is read from the result intent, and ServiceError.OK means the uncloak
            // succeeded.
            ServiceError error = OperationHelper.getServiceError(intent, null);
            Log.d(LogUtil.getTag(), "handle uncloak response " + error);
            Dialogs.dismissDialogs(this);
            if(progressBar != null)
                progressBar.setVisibility(ProgressBar.GONE);
            if (error.equals(ServiceError.OK)) { //Viewer
                cloakedFileUri = Uri.parse(r.uri.get());
                String fileName = r.origFileName.get();
                if(cloakedFileUri != null)
                    Dialogs.showToast(this, R.string.msg_uncloaked, fileName);

                // The viewer opens the path built from the original file name in the cloak
                // directory, not the returned Uri.
                showViewer(FileUtil.getFilePathInCloakDir(this, fileName));
            }else{
                // A version too recent for this client gets an update prompt. A file that is not
                // cloaked gets an offer to cloak it. Any other error shows its own message with
                // only an OK button. Each dialog carries its own tag so the three can be told
                // apart.
                if (error.equals(LocalError.CLIENT_CLOAK_FILE_VERSION_TOO_RECENT)) {
                    BaseDialog.Builder dlg = BaseDialog.DialogMode.MODE_ALERT.getDialog(this);
                    dlg.setTag(CloakConstants.TAG_UNSUPP_CLOAK_FILE)
                            .setTitle(R.string.error)
                            .setText(R.string.please_update)
                            .setPositiveButton(R.string.update)
                            .setNegativeButton(android.R.string.cancel)
                            .show();
                } else if (error.equals(LocalError.CLIENT_INVALID_CLOAK_FILE)) {
                    BaseDialog.Builder dlg = BaseDialog.DialogMode.MODE_ALERT.getDialog(this);
                    dlg.setTag(CloakConstants.TAG_CLOAK)
                            .setTitle(R.string.error)
                            .setText(R.string.not_cloak_file)
                            .setPositiveButton(R.string.cloak_file)
                            .setNegativeButton(android.R.string.cancel)
                            .show();
                } else {
                    BaseDialog.Builder dlg = BaseDialog.DialogMode.MODE_ALERT.getDialog(this);
                    dlg.setTag(CloakConstants.TAG_ERR_DIALOG)
                            .setTitle(R.string.error)
                            .setText(error.getMessage())
                            .setPositiveButton(null)
                            .setNeutralButton(android.R.string.ok)
                            .setNegativeButton(null)
                            .show();
                }
            }
        } else {
            // Same percentage formula as the download handler. For example, 50 of 200 gives 25.
            int progress = (int) Math.round(r.progress.get().intValue() * 100.0 / r.total.get().intValue());
            Log.d(LogUtil.getTag(),"MainActivity fileName r " + r.fileName.get());
            if(progressBar != null)
                progressBar.setProgress(progress);
        }
    }

    /**
     * Reads the whole file into memory and passes it to the view for its document type, then shows
     * only that view's group. For a type with no viewer it returns the file's Uri to the caller
     * and finishes. An IOException is only logged, and the visible views stay as they were.
     */
    private void showViewer(String uncloakedFilePath){
        Log.d(LogUtil.getTag(),"In ClkUncloakActivity uncloakedFilePath " + uncloakedFilePath);
        String fileExt = FileUtil.basename(uncloakedFilePath);
        DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(fileExt);
        try {
            Log.d(LogUtil.getTag(), "In ClkUncloakActivity dt " + dt);
            if (dt.equals(DocumentTypeHelper.DocumentType.PDF)) {
                byte[] fileBytes = FileUtil.getFileBytes(getContext(), uncloakedFilePath);
                // The PDF opens on its first page with swiping on, and this activity is registered
                // as the load and page-change listener.
                mPdfContentView.fromBytes(fileBytes)
                        .defaultPage(0)
                        .enableSwipe(true)
                        .onLoad(this)
                        .onPageChange(this)
                        .load();
            } else if (dt.equals(DocumentTypeHelper.DocumentType.JPEG) || dt.equals(DocumentTypeHelper.DocumentType.PNG) ||
                    dt.equals(DocumentTypeHelper.DocumentType.GIF) || dt.equals(DocumentTypeHelper.DocumentType.WEBP) ||
                    dt.equals(DocumentTypeHelper.DocumentType.BMP)) {
                byte[] fileBytes = FileUtil.getFileBytes(getContext(), uncloakedFilePath);
                ImageUtil.setImage(mImageContentView, fileBytes);
            } else if (dt.equals(DocumentTypeHelper.DocumentType.Text)) {
                byte[] fileBytes = FileUtil.getFileBytes(getContext(), uncloakedFilePath);
                TextUtil.setText(mTextContentView, fileBytes);
            } else {
                Toast.makeText(this, R.string.viewer_not_supported, Toast.LENGTH_LONG).show();
                Intent i = new Intent();
                // Uri.fromFile gives a file-scheme Uri of the local path.
                i.putExtra(RES_CLK_UNCLOAK, Uri.fromFile(new File(uncloakedFilePath)));
                setResult(RESULT_OK, i);
                finish();
            }
            // Also reached after finish for an unsupported type. No branch in setViewerVisibility
            // matches that type, so no visibility changes.
            setViewerVisibility(dt);
        } catch(IOException ioe) {
            Log.e(LogUtil.getTag(),"IOException in converting uncloaked file uri to bytes uncloakedFileUri " + cloakedFileUri);
            Log.e(LogUtil.getTag(),"IOException in converting uncloaked file uri to bytes", ioe);
        }
    }

    /**
     * Text is the only type that also shows the spacer and the scroll view. The spacer, sized in
     * show and hide, keeps the text clear of the action bar while the bar is shown. Types that
     * match no branch leave every view as it was.
     */
    private void setViewerVisibility(DocumentTypeHelper.DocumentType dt){
        if (dt.equals(DocumentTypeHelper.DocumentType.PDF)) {
            mPdfContentView.setVisibility(View.VISIBLE);
            mImageContentView.setVisibility(View.GONE);
            mTextContentView.setVisibility(View.GONE);
            mSpacerView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
        } else if (dt.equals(DocumentTypeHelper.DocumentType.JPEG) || dt.equals(DocumentTypeHelper.DocumentType.PNG) ||
                dt.equals(DocumentTypeHelper.DocumentType.GIF) || dt.equals(DocumentTypeHelper.DocumentType.WEBP) ||
                dt.equals(DocumentTypeHelper.DocumentType.BMP)) {
            mPdfContentView.setVisibility(View.GONE);
            mImageContentView.setVisibility(View.VISIBLE);
            mTextContentView.setVisibility(View.GONE);
            mSpacerView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
        } else if (dt.equals(DocumentTypeHelper.DocumentType.Text)) {
            mPdfContentView.setVisibility(View.GONE);
            mImageContentView.setVisibility(View.GONE);
            mTextContentView.setVisibility(View.VISIBLE);
            mSpacerView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

}
