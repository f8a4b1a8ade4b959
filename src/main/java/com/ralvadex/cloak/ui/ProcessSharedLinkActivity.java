/*
 * Opens a shared link delivered as a VIEW intent and shows the file it points to. handleIntent
 * keeps the path of the intent data, sends users without a session to LoginActivity, and otherwise
 * asks FileApiHelper to stream the file, storing the returned name in fileName. The
 * StreamFileResponse arrives in handleStreamFile, which writes the bytes to that file name and
 * passes the file's URI to the inherited uncloakFile. handleStreamFile therefore depends on an
 * earlier handleIntent having set fileName. onCreate binds the viewer widgets to inherited fields
 * and makes taps on the PDF, image and text views call toggle.
 */
package com.ralvadex.cloak.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.client.ClkUncloakActivity;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.helper.FileApiHelper;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.file.StreamFileResponse;
import com.github.barteksc.pdfviewer.PDFView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProcessSharedLinkActivity extends ClkUncloakActivity {
    private String sharedLink;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clk_viewer);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These fields belong to ClkUncloakActivity and are assigned before any tap handler can
        // call toggle.
        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);

        mPdfContentView = (PDFView) findViewById(R.id.pdf_content);
        mImageContentView = (ImageViewTouch)findViewById(R.id.imageview);
        mTextContentView = (TextView)findViewById(R.id.tv_text);
        mSpacerView = (TextView)findViewById(R.id.tv_spacer);
        mScrollView = (ScrollView)findViewById(R.id.sv_text);

        progressBar = (ProgressBar)findViewById(R.id.loading);
        progressBar.setMax(100);

        // Set up the user interaction to manually show or hide the system UI.
        mPdfContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LogUtil.getTag(), "PDF View tapped");
                toggle();
            }
        });

        mImageContentView.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        Log.d(LogUtil.getTag(), "mImageContentView.setSingleTapListener");

                        toggle();
                    }
                }
        );
        // ScrollingMovementMethod lets the TextView scroll its own text when the content is longer
        // than the view.
        mTextContentView.setMovementMethod(new ScrollingMovementMethod());
        mTextContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogUtil.getTag(), "Text View tapped");
                toggle();
            }
        });

        ImageButton button = (ImageButton) findViewById(R.id.bt_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LogUtil.getTag(), "bt_close clicked");
                finish();
            }
        });
            // The close button gets a listener but is then hidden, so it cannot be tapped until
            // something makes it visible again.
            button.setVisibility(View.GONE);
        // Runs only after every view is bound, because the downloaded file is later shown in these
        // views.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A link delivered to an already running instance goes through the same steps as one
        // received at creation.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        // Reset first, so an intent that is not a VIEW with data leaves no link from an earlier
        // intent.
        sharedLink = null;
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
            Log.d(LogUtil.getTag(), "appLinkData " + appLinkData.getPath());
            // Only the URI path is kept. If an intent is not a VIEW or has no data, nothing is
            // downloaded.
            sharedLink = appLinkData.getPath();
        }
        if (TextUtil.isEmpty(sharedLink)) {
            return;
        }
        UserCredential cred = UserCredential.load(this);
        if (!cred.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip creation.");
            // Without a session the user is sent to LoginActivity and this screen closes.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Replace the "www" host with the bare host, keeping the rest of the link.
        if (sharedLink.contains("https://www.vault.example")) {
           sharedLink = "https://vault.example" + sharedLink.substring(25);
        }
        Log.d(LogUtil.getTag(), "In ProcessSharedLinkActivity bf download clk file sharedLink " + sharedLink);
        // The returned name is kept in fileName, because handleStreamFile needs it when the
        // response arrives.
        fileName = FileApiHelper.streamFileUsingSharedLink(this, sharedLink);
        Log.d(LogUtil.getTag(), "In ProcessSharedLinkActivity bf uncloak file");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; sharedLink and fileName are not kept if the activity
        // is recreated.
        super.onSaveInstanceState(outState);
    }

    /**
     * The annotation routes StreamFileResponse results to this method; the Intent argument is not
     * read.
     */
    @ResponseHandler(StreamFileResponse.class)
    public void handleStreamFile(Intent i, StreamFileResponse r) {
        Log.d(LogUtil.getTag(), "In ProcessSharedLinkActivity handleStreamFile");
        // A response that is not ok is dropped with no message to the user.
        if (r.isOk()) {
            try {
                // createFile with "Cloak" and getFileUriInCloakDir must refer to the same file for
                // fileName, otherwise uncloakFile would not read the bytes written here.
                File file = FileUtil.createFile(getContext(), "Cloak", fileName);
                // try-with-resources closes the file before uncloakFile reads it back. On
                // IOException the error is logged and shown, and nothing is uncloaked.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The whole stream is held in memory as one byte array and written in a single
                    // call.
                    out.write(r.stream.asBytes());
                }
                uncloakFile(FileUtil.getFileUriInCloakDir(getContext(), fileName), fileName);
            } catch (IOException e) {
                Log.e(LogUtil.getTag(), "IOException in handleStreamFile ", e);
                Toast.makeText(getContext(), "Could not save the file", Toast.LENGTH_LONG).show();
            }

        }
    }
}
