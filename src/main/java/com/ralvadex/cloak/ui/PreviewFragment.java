/*
 * Shows a preview screen before a file is cloaked and returns the user's choice to the calling
 * activity. fileUri comes from the fragment arguments, and previewUri is restored from saved state
 * under "uri". Data flows onCreateView → setupWidgets → loadPreview, and when previewUri is set an
 * ImageLoader runs under LOADER_IMAGE; onLoadFinished then puts its bitmap into the ImageView. One
 * button finishes with RESULT_OK and the activity's own intent, and the other finishes without
 * setting a result. onResume and onClick rely on the host activity, which must be a CloakActivity.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.ImageLoader;
import com.ralvadex.storage.local.FileUtils;

public class PreviewFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap> {
    /**
     * Single loader id, used both to look up an existing loader and to start or restart one in
     * loadPreview.
     */
    private static final int LOADER_IMAGE = 1;
    Uri fileUri;
    Uri previewUri;
    Button mSendRequest;
    Button mCancel;
    ImageView mPreview;
    TextView mPreviewText;

    public PreviewFragment() {
        super();
    }
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);

        // The argument key is the name() of the ARG_URI constant, so the caller must use the same
        // enum constant when building the arguments.
        fileUri = (Uri) getArguments().getParcelable(CloakShareActivity.Args.ARG_URI.name());

        // Reads back what onSaveInstanceState stored. If null was saved, the key still exists and
        // previewUri stays null.
        if (state != null && state.containsKey("uri")) {
            previewUri = (Uri) state.getParcelable("uri");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast throws ClassCastException if the host is not a CloakActivity.
        CloakActivity a = (CloakActivity)getActivity();
        a.setTitle(R.string.cloak_file);
        if (a.getSupportActionBar() != null) {
            a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Invalidating the menu makes onPrepareOptionsMenu run again, so the add-recipients item
        // appears.
        a.supportInvalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves previewUri even when it is null, which onCreate then restores as null.
        out.putParcelable("uri", previewUri);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.preview_screen, container, false);

        setupWidgets(v);

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first keeps repeated prepare calls from adding a second copy of the item.
        menu.clear();

        MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.add_recipients);
        item.setIcon(R.drawable.account_multiple_plus);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    private void setupWidgets(View v) {
        mPreview = (ImageView)v.findViewById(R.id.iv_preview);
        mSendRequest = (Button)v.findViewById(R.id.bt_cloak_and_share);
        mCancel = (Button)v.findViewById(R.id.bt_cloak);
        mPreviewText = (TextView) v.findViewById(R.id.tv_preview_text);

        mSendRequest.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // Must run after all four views are found, because loadPreview sets the visibility and
        // background of mPreviewText and mPreview.
        loadPreview(previewUri);
    }

    @Override
    public void onClick(View v) {
        Activity a = getActivity();
        switch (v.getId()) {
            case R.id.bt_cloak_and_share:
                // Returns the activity's own intent with RESULT_OK, so the caller gets back the
                // same extras it sent.
                a.setResult(Activity.RESULT_OK, a.getIntent());
                a.finish();
                break;

            case R.id.bt_cloak:
                // No setResult call here, so the caller receives Activity's default result,
                // RESULT_CANCELED.
                a.finish();
                break;

            default:
                break;
        }


    }



    private void loadPreview(Uri previewUri) {
        // With no preview, the placeholder text is shown over the window background color; with a
        // preview, the text is hidden and the background is transparent so the bitmap shows.
        mPreviewText.setVisibility(previewUri == null ? View.VISIBLE: View.INVISIBLE);
        mPreview.setBackgroundColor(ContextCompat.getColor(getContext(),
                previewUri == null ? R.color.windowBackground : android.R.color.transparent));
        if (previewUri != null) {
            this.previewUri = previewUri;
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Bundle args = new Bundle();
            // Converts 300 dp to pixels for the loader, e.g. density 2.0 gives 600 and density 3.0
            // gives 900.
            args.putInt("arg_longest", (int) (metrics.density * 300.0F));

            LoaderManager lm = LoaderManager.getInstance(this);
            Loader<Bitmap> loader = lm.getLoader(LOADER_IMAGE);
            // initLoader creates the loader the first time. When one already exists, restartLoader
            // makes a new one with these args instead of reusing the old result.
            if (loader == null) {
                lm.initLoader(LOADER_IMAGE, args, this);
            } else {
                lm.restartLoader(LOADER_IMAGE, args, this);
            }
        }
    }

    /**
     * Returns null when there is no preview URI; otherwise returns whatever FileUtils.getPath
     * gives for it.
     */
    public String getPreviewPath() {
        String path = null;
        if (previewUri != null) {
            path = FileUtils.getPath(getActivity(), previewUri);
        }

        return path;
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        Loader<Bitmap> l = null;
        // With no preview URI no loader is created and null is returned.
        if (previewUri != null) {
            l = new ImageLoader(getActivity(), previewUri, args.getInt("arg_longest"));
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A null bitmap leaves the ImageView as it was.
        if (data != null) {
            mPreview.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

}
