/*
 * Lets an activity pick an image from a camera app or a content picker and load it into a
 * CropImageView held at a fixed square ratio. The host activity forwards its callbacks here. It
 * launches the intent from getPickImageChooserIntent, then passes the result to
 * onActivityResultHandler, which works out the image URI and either loads it or asks for storage
 * read permission. In the permission case, onRequestPermissionsResultHandler later loads the URI
 * that was parked in mCropImageUri. A camera capture is written to one fixed cache file exposed
 * through a FileProvider, so a camera result's URI is rebuilt here rather than read from the
 * returned intent.
 */
package com.ralvadex.cloak.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageView;
import com.ralvadex.cloak.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageCrop {

    /**
     * Used for both X and Y, so the default ratio is 20:20, which is 1:1.
     */
    public static final int DEFAULT_ASPECT_RATIO_VALUES = 20;

    public static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";

    public static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    /**
     * These are static, so every instance and any other class share one value of each.
     */
    public static int cropWidth = 256;
    public static int cropHeight = 256;

    /**
     * Set only when a storage permission request is made, so onRequestPermissionsResultHandler can
     * load the image afterwards. While it stays null, that handler always falls through to the
     * permission toast.
     */
    public Uri mCropImageUri;

    public LinearLayout cropLayout;
    public FrameLayout imageLayout;

    public CropImageView mCropImageView;

    /**
     * These are saved and restored with instance state, but configureCropImageView sets the view's
     * ratio from the constant, not from these fields.
     */
    public int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    public int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    Activity act;

    public ImageCrop(Activity act, FrameLayout imageLayout, LinearLayout cropLayout, CropImageView mCropImageView) {
        this.act = act;
        this.imageLayout = imageLayout;
        this.cropLayout = cropLayout;
        this.mCropImageView = mCropImageView;

        // The view is configured at construction, so the square ratio is in place before any image
        // is loaded.
        configureCropImageView(mCropImageView);
    }


    /**
     * A fixed aspect ratio with equal X and Y values locks the rectangular crop window to a
     * square.
     */
    public void configureCropImageView(CropImageView mCropImageView) {
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        mCropImageView.setAspectRatio(ImageCrop.DEFAULT_ASPECT_RATIO_VALUES, ImageCrop.DEFAULT_ASPECT_RATIO_VALUES);
    }


    /**
     * Only resultCode picks the branch; requestCode is not examined.
     */
    public void onActivityResultHandler(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri = getPickImageResultUri(data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage,
            // but we don't know if we need to for the URI so the simplest is to try open the stream and see if we get error.
            boolean requirePermissions = false;
            // All three tests must hold to defer loading. The short-circuit keeps
            // checkSelfPermission, which exists from API 23, from being called on older versions.
            // The URI probe runs only when the permission is missing.
            if (Build.VERSION.SDK_INT >= 23 && act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && isUriRequiresPermissions(imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                mCropImageUri = imageUri;
                // Request code 0. The answer comes back through the activity's own permission
                // callback, which must forward it to onRequestPermissionsResultHandler for the
                // image to load.
                act.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            if (!requirePermissions) {
                // When permission is already there or not needed, the URI is handed straight to
                // the view, which loads it asynchronously.
                mCropImageView.setImageUriAsync(imageUri);
            }

            // The crop layout is shown even while a permission request is pending, so it can
            // appear empty until the user answers.
            imageLayout.setVisibility(View.GONE);
            cropLayout.setVisibility(View.VISIBLE);

        } else {
            // A cancelled or failed pick still swaps to the crop layout, after the error toast.
            Toast.makeText(act, R.string.err_get_image, Toast.LENGTH_LONG).show();
            imageLayout.setVisibility(View.GONE);
            cropLayout.setVisibility(View.VISIBLE);
        }
    }


    public void onRequestPermissionsResultHandler(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked because exactly one permission was requested. An empty
        // array, which Android gives when the request is interrupted, counts as a denial.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mCropImageView.setImageUriAsync(mCropImageUri);
        } else {
            Toast.makeText(act, R.string.external_storage_access, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds one explicit intent for each activity that resolves a camera capture and for each
     * that resolves an image GET_CONTENT. Camera intents come first. One of them becomes the
     * chooser's main intent and the rest are added as extra choices.
     */
    public Intent getPickImageChooserIntent() {
        Uri outputFileUri = getCaptureImageOutputUri();
        List<Intent> allIntents = new ArrayList<>();
        PackageManager packageManager = act.getPackageManager();

        List<Intent> getCamera = new ArrayList<>();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraActivities = packageManager.queryIntentActivities(camera, 0);
        for (ResolveInfo res : cameraActivities) {
            Intent intent = new Intent(camera);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            // When there is no external cache dir the URI is null, and camera apps are launched
            // without EXTRA_OUTPUT.
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            getCamera.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The read grant lets this app open the returned content URI; the persistable flag allows
        // that grant to be kept.
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        galleryIntent.setType("image/*");

        List<Intent> getGallery = new ArrayList<>();
        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            getGallery.add(intent);
        }

        allIntents.addAll(getCamera);
        allIntents.addAll(getGallery);

        // The fallback main intent is the last entry. That is the last gallery handler, or the
        // last camera handler when no gallery handler resolved.
        Intent target = allIntents.get(allIntents.size() - 1);

        // prefer the system documents picker as the chooser's main intent
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                target = intent;
                break;
            }
        }

        // Removed so the main intent does not also show up a second time among the
        // EXTRA_INITIAL_INTENTS choices.
        allIntents.remove(target);

        // Create a chooser from the main intent
        Intent chooserIntent = Intent.createChooser(target, "Select source");
        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        return chooserIntent;
    }


    /**
     * Always points to the same file, pickImageResult.jpeg, so each capture overwrites the last
     * one and getPickImageResultUri can find it again. The authority must match a FileProvider
     * declared for this path, or getUriForFile throws.
     */
    public Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File captureDir = act.getExternalCacheDir(); // get context.getCacheDir() if you want to use only internal dir
        if (captureDir != null) {
            outputFileUri = FileProvider.getUriForFile(act, "com.ralvadex.cloak.fileProvider",
                    new File(captureDir.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }


    /**
     * A result counts as a camera result when the intent is null, carries no URI, or has the
     * IMAGE_CAPTURE action. For example, a gallery returning a content URI with a null action
     * gives isCamera false, so that URI is returned.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // When isCamera is true, data.getData() is never evaluated, so a null intent does not
        // reach it.
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }


    /**
     * Probes access by opening the stream. It returns true only for a FileNotFoundException caused
     * by an ErrnoException, taken as a permission denial. Success or any other failure returns
     * false, so the caller loads the URI directly.
     */
    public boolean isUriRequiresPermissions(Uri uri) {
        try {
            ContentResolver resolver = act.getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            // The stream is closed at once because only whether it opens matters.
            stream.close();
            return false;
        } catch (FileNotFoundException e) {
            if (e.getCause() instanceof ErrnoException) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    public void onSaveInstanceStateHandler(Bundle outState) {
        outState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        outState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }


    /**
     * A missing key reads as 0 through Bundle.getInt.
     */
    public void onRestoreInstanceStateHandler(Bundle savedInstanceState) {
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
    }

}
