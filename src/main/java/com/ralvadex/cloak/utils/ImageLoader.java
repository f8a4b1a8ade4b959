/*
 * Decodes an image from a content URI on a background thread, scaled to fit a bound, as a
 * support-library loader that reloads on each start and drops results after it stops.
 */
package com.ralvadex.cloak.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;

public class ImageLoader extends AsyncTaskLoader<Bitmap> {

    public final static String ARG_PATH = "arg_path";
    public final static String ARG_LONGEST = "arg_longest";
    public final static String ARG_SAMPLE = "arg_sample";
    /**
     * Handed to the decoder as both the width and the height limit.
     */
    private int mLongest;

    private Uri mStream;

    public Uri getUri() {
        return mStream;
    }

    public ImageLoader(Context context, Uri stream, int longest) {
        super(context);
        mLongest = longest;
        mStream = stream;
    }

    @Override
    public Bitmap loadInBackground() {
        Log.i(LogUtil.getTag(), "loadInBackground | longest : " + mLongest);
        return ImageUtil.decodeSampledBitmapFromUri(getContext(), mStream, mLongest, mLongest);
    }

    @Override
    public void onCanceled(Bitmap bitmap) {
        super.onCanceled(bitmap);
        Log.i(LogUtil.getTag(), "onCanceled");
    }

    @Override
    public void deliverResult(Bitmap data) {
        // A bitmap that finishes after the loader has stopped is dropped rather than delivered.
        if (isStarted()) {
            super.deliverResult(data);
            Log.i(LogUtil.getTag(), "deliverResult");
        }
    }

    @Override
    protected void onStartLoading() {
        Log.i(LogUtil.getTag(), "onStartLoading");
        // Clears any pending content-change flag and always starts a fresh decode, since no
        // earlier bitmap is kept for reuse.
        takeContentChanged();
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        Log.i(LogUtil.getTag(), "onStopLoading");
        // Stopping cancels a decode in progress, and onReset reaches this too, after
        // super.onReset().
        cancelLoad();
    }

    @Override
    protected void onReset() {
        Log.i(LogUtil.getTag(), "onReset");
        super.onReset();
        onStopLoading();
    }
}
