/*
 * Shows an image attachment, zoomable: onCreate sets the layout, then loadAttachment reads or
 * downloads the file and passes its bytes to showContent.
 */
package com.ralvadex.cloak.chat.client;

import android.os.Bundle;

import com.ralvadex.cloak.R;
import com.ralvadex.util.ImageUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Shows a chat image attachment, zoomable.
 */
public class ImageViewerActivity extends AttachmentViewerActivity {

    private ImageViewTouch mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // Set before loadAttachment, which calls showContent at once when the file is already
        // cached.
        mImageView = (ImageViewTouch) findViewById(R.id.attachment_image);
        loadAttachment();
    }

    @Override
    protected void showContent(byte[] content) {
        ImageUtil.setImage(mImageView, content);
    }
}
