/*
 * Scans QR codes with the back camera and returns the first one that parses as a cloak or uncloak
 * code to the caller as an activity result. The camera source feeds frames to the barcode
 * detector. The detector's processor parses the first detected value into a CloakWebQR. A valid
 * code goes into the result intent under "res_bar_code_capture" and the activity finishes. An
 * invalid one shows an error dialog, and scanning continues. The alreadyDetected flag is reset in
 * onCreate and onResume and keeps later frames from being handled while one is processed. Camera
 * start and stop follow the preview surface. Cancel and back both open MainActivity instead of
 * returning a result.
 */
package com.ralvadex.cloak.cloakweb;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.LogUtil;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class BarcodeCaptureActivity extends CloakActivity implements View.OnClickListener {

    public static final String TAG_BARCODE_ERR = "tag_barcode_err";

    private SurfaceView cameraView;
    private Button cancelBtn;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private CloakWebQR cwqr;
    /**
     * Set true before a detection is parsed and cleared again when the code is rejected, so only
     * one detection is handled at a time.
     */
    private Boolean alreadyDetected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alreadyDetected = false;
        setContentView(R.layout.activity_cloakweb_barcode);

        cameraView = (SurfaceView) findViewById(R.id.camera_view);
        cancelBtn = (Button) findViewById(R.id.bt_cancel);
        cancelBtn.setOnClickListener(this);
        // Restricting formats to QR_CODE means other barcode types never reach the processor.
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // The preview size is only requested, so the camera may use a different supported size.
        cameraSource = new CameraSource
                .Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1600, 1024)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without the camera permission nothing is started and the preview stays
                    // empty. No permission request is made here.
                    if (ActivityCompat.checkSelfPermission(BarcodeCaptureActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Starting on the surface holder begins feeding frames to the detector. An
                    // IOException is only logged.
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ie) {
                    Log.e(LogUtil.getTag(), ie.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera stops when the surface goes away, and surfaceCreated starts it again
                // when a new surface appears.
                cameraSource.stop();
            }

        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                Log.d(LogUtil.getTag(), "In receiveDetections alreadyDetected " + alreadyDetected);
                if (!alreadyDetected) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() != 0) {
                        Log.d(LogUtil.getTag(), "codeInfo: " + barcodes.valueAt(0).rawValue);
                        // Set before parsing, so frames that arrive while this one is handled are
                        // skipped.
                        alreadyDetected = true;
                        cwqr = new CloakWebQR(barcodes.valueAt(0).rawValue);

                        // A value with neither prefix leaves type unset, so both checks fail and
                        // it takes the error path.
                        if (cwqr.isCloak() || cwqr.isUncloak()) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("res_bar_code_capture", cwqr);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else {
                            showErrorDialog(getText(R.string.invalid_cloak_web_qr).toString());
                            // Clearing the flag lets later frames be scanned, and those may detect
                            // the same invalid code again.
                            alreadyDetected = false;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting on resume lets a returning activity scan again even if an earlier detection
        // left the flag set.
        alreadyDetected = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the camera and the underlying detector.
        cameraSource.release();
        super.onDestroy();
    }

    private void showErrorDialog(String msg) {
        BaseDialog.alert(this)
                .setTag(TAG_BARCODE_ERR).setTitle(R.string.err_dialog_title_cloak_web)
                .setText(msg).setNeutralButton(R.string.ok).setAllowMultiple(false).show();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.bt_cancel:
                Log.d(LogUtil.getTag(), "bt_cancel tapped");
                // Cancel opens MainActivity instead of finishing, so no result is set for the
                // caller.
                Intent backIntent = new Intent(BarcodeCaptureActivity.this, MainActivity.class);
                startActivity(backIntent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LogUtil.getTag(), "onBackPressed Called");
        // Back behaves like cancel. super.onBackPressed is not called, so the default finish does
        // not happen.
        Intent backIntent = new Intent(BarcodeCaptureActivity.this, MainActivity.class);
        startActivity(backIntent);
    }
}
