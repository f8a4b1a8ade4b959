/*
 * Shows a preview screen with request and cancel buttons for the caller that started it. Request
 * returns RESULT_OK with a reply intent that carries the launching intent's extras. Cancel
 * finishes without setting a result. The caller therefore gets its own extras back on approval and
 * RESULT_CANCELED otherwise.
 */
package com.ralvadex.cloak.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvadex.cloak.R;
import com.ralvadex.ui.BaseDialog;

public class KeyRequestActivity extends CloakActivity implements View.OnClickListener {

    Button mSendRequest;
    Button mCancel;
    ImageView mPreview;
    TextView mPreviewText;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.preview_screen);
        setupWidgets();
    }

    /**
     * Sets up and configures the widgets used in this activity.
     */
    private void setupWidgets() {
        mSendRequest = (Button) findViewById(R.id.bt_request);
        mCancel = (Button) findViewById(R.id.bt_cancel);
        mPreview = (ImageView) findViewById(R.id.iv_preview);
        mPreviewText = (TextView) findViewById(R.id.tv_preview_text);

        getIntent();

        // Only the cancel button gets this listener in setupWidgets.
        mCancel.setOnClickListener(this);
    }

    /**
     * Handles the request and cancel buttons.
     */
    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_request) {
            Intent reply = new Intent();
            // Copies every extra of the launching intent into the reply, so the caller can tell
            // which request was approved.
            reply.putExtras(getIntent());
            setResult(RESULT_OK, reply);
            finish();
        } else if (id == R.id.bt_cancel) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
        }

    }

    @Override public void onClick(BaseDialog dialog, int which) {

    }

}
