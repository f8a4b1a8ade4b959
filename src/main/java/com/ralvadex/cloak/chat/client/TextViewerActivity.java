/*
 * Shows a text file attachment: onCreate sets the layout, then loadAttachment reads or downloads
 * the file and passes its bytes to showContent.
 */
package com.ralvadex.cloak.chat.client;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvadex.cloak.R;
import com.ralvadex.util.TextUtil;

/**
 * Shows a chat text file attachment.
 */
public class TextViewerActivity extends AttachmentViewerActivity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_viewer);
        // Set before loadAttachment, since a cached file reaches showContent during that call.
        mTextView = (TextView) findViewById(R.id.attachment_text);
        loadAttachment();
    }

    @Override
    protected void showContent(byte[] content) {
        TextUtil.setText(mTextView, content);
    }
}
