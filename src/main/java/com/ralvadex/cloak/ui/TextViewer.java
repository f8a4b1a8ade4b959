package com.ralvadex.cloak.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.TextLoader;

/**
 * Shows the document at getUri() as plain text, read by a TextLoader.
 */
public class TextViewer extends ViewerFragment implements LoaderManager.LoaderCallbacks<String> {

  private TextView mTextView;

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {

    if (container == null) {
      // We have different layouts, and in one of them this
      // fragment's containing frame doesn't exist.  The fragment
      // may still be created from its saved state, but there is
      // no reason to try to create its view hierarchy because it
      // won't be displayed.  Note this is not needed -- we could
      // just run the code below, where we would create and return
      // the view hierarchy; it would just never be used.
      return null;
    }

    final View view = inflater.inflate(R.layout.text_viewer, container, false);
    mTextView = view.findViewById(R.id.tv_text);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Uses a fixed id, so after recreation initLoader reconnects to the loader that already
    // exists.
    LoaderManager.getInstance(this).initLoader(1, null, this);
  }

  @Override
  public Loader<String> onCreateLoader(final int id, final Bundle args) {
    return new TextLoader(getActivity(), getUri());
  }

  @Override
  public void onLoadFinished(final Loader<String> loader, final String data) {
      // Text is set only while the view is still empty, so a later delivery does not replace text
      // already shown.
      if(data != null && mTextView.getText() == null) {
          mTextView.setText(data);
      } else if(mTextView.getText().length() == 0){
          mTextView.setText(data);
      }
  }

  @Override
  public void onLoaderReset(final Loader<String> loader) {
  }
}
