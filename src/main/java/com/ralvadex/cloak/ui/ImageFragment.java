/*
 * Shows a document image in a zoomable view and loads the bitmap in the background. onCreate reads
 * the "format" argument into a DocumentType. onActivityCreated computes half of the longer screen
 * side and starts the loader with it. onCreateLoader builds an ImageLoader for getUri() at that
 * size, and onLoadFinished puts the bitmap into the view. The close button finishes the hosting
 * activity.
 */
package com.ralvadex.cloak.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.ImageLoader;
import com.ralvadex.util.LogUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageFragment extends ViewerFragment implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener{

    public static final int LOADER_IMAGE = 1;

    private ImageViewTouch mImageView;
    private ImageButton mDone;
    private DocumentTypeHelper.DocumentType mFormat;

    public static final String ARG_LONGEST = "arg_longest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws if the "format" argument is missing or is not a DocumentType constant
        // name.
        mFormat = DocumentTypeHelper.DocumentType.valueOf(getArguments().getString("format"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(LogUtil.getTag(), "In ImageFragment onCreateView");
        if(container == null) {
            return null;
        }

        final View view = inflater.inflate(R.layout.image_viewer, container, false);
        mImageView = (ImageViewTouch) view.findViewById(R.id.imageview);
        mDone = (ImageButton) view.findViewById(R.id.bt_close);
        mDone.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Display the image at about half the size of the screen.
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Takes the longer side whatever the orientation. For example, 1080x1920 gives 1920,
        // halved to 960, which is passed as ARG_LONGEST.
        int width = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        width /= 2;

        final Bundle args = new Bundle();
        args.putInt(ARG_LONGEST, width);
        // If a loader with this id already exists, for example after a configuration change,
        // initLoader reuses it and ignores the new args.
        LoaderManager.getInstance(this).initLoader(LOADER_IMAGE, args, this);
    }

        @Override
        public Loader<Bitmap> onCreateLoader(final int id, final Bundle args) {
            return new ImageLoader(getActivity(), getUri(), args.getInt(ARG_LONGEST));
        }

        @Override
        public void onLoadFinished(final Loader<Bitmap> loader, final Bitmap data) {
            // A null bitmap leaves the view unchanged.
            if (data != null) {
                mImageView.setImageBitmap(data);
                // Animates to scale 1 over 500 ms.
                mImageView.zoomTo(1, 500);
            }
        }

        @Override
        public void onLoaderReset(final Loader<Bitmap> loader) {
        }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_close) {
            // Finishes the whole hosting activity, not only this fragment.
            getActivity().finish();
        }
    }
}
