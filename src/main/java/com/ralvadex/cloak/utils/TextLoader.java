package com.ralvadex.cloak.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.ralvadex.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the whole content at the given Uri as one UTF-8 string on a background thread.
 */
public class TextLoader extends AsyncTaskLoader<String> {

    private static final int BUFFER_SIZE = 51200;

    public Uri getStream() {
        return mStream;
    }

    private Uri mStream;

    public TextLoader(Context context, Uri data) {
        super(context);
        mStream = data;
    }

    @Override
    public String loadInBackground() {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);

        InputStream is;
        try {
            is = new BufferedInputStream(getContext().getContentResolver().openInputStream(getStream()));
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            // An unopenable Uri yields null, while a read error below yields an empty string
            // instead.
            return null;
        }

        byte[] buf = new byte[BUFFER_SIZE];
        int bytesRead;
        try {
            while ((bytesRead = is.read(buf, 0, BUFFER_SIZE)) != -1) {
                arrayOutputStream.write(buf, 0, bytesRead);
            }
            // Bytes are collected first and decoded once, so UTF-8 characters split across two
            // reads stay intact.
            sb.append(new String(arrayOutputStream.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            //ignore
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                //ignore
            }
        }
        return sb.toString();


    }

    // Handles a request to cancel a load.
    @Override public void onCanceled(String data) {
        super.onCanceled(data);
        Log.i(LogUtil.getTag(), "onCanceled");
    }

    // Handles a request to completely reset the Loader.
    @Override protected void onReset() {
        // After the base reset, any running load is cancelled, so a reset loader delivers nothing
        // further.
        Log.i(LogUtil.getTag(), "onReset");
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    // Handles when a result has been computed for this Loader and is ready to
    // be delivered back to its client.
    @Override public void deliverResult(String d) {
        // Only deliver the results if the loader is in the started state.
        if (isStarted()) {
            super.deliverResult(d);
            Log.i(LogUtil.getTag(), "deliverResult");
        }
    }

    // Handles a request to start the Loader.
    @Override protected void onStartLoading() {
        Log.i(LogUtil.getTag(), "onStartLoading");
        // Clears the content-changed flag; forceLoad then reloads on every start, even if a result
        // already exists.
        takeContentChanged();
        forceLoad();
    }

    // Handles a request to stop the Loader.
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        Log.i(LogUtil.getTag(), "onStopLoading");
        cancelLoad();
    }
}
