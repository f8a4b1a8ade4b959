/*
 * Shows a PDF attachment: onCreate sets the layout holding the progress bar, then loadAttachment
 * reads or downloads the file and passes its bytes to showContent.
 */
package com.ralvadex.cloak.chat.client;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;
import com.ralvadex.cloak.R;

/**
 * Shows a chat PDF attachment, one page after another.
 */
public class PDFViewerActivity extends AttachmentViewerActivity {

    private PDFView mPdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        // Must precede loadAttachment, which may call showContent immediately for a cached file.
        mPdfView = (PDFView) findViewById(R.id.attachment_pdf);
        loadAttachment();
    }

    @Override
    protected void showContent(byte[] content) {
        mPdfView.fromBytes(content)
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }
}
