/*
 * Base viewer fragment; the host sets the content URI before adding it, and subclasses read it via
 * getUri.
 */
package com.ralvadex.cloak.ui;

import android.net.Uri;

import androidx.fragment.app.Fragment;

public class ViewerFragment extends Fragment {

  private Uri stream;

  public Uri getUri() {
    return stream;
  }

  public void setStream(Uri uri) {
    stream = uri;
  }
}
