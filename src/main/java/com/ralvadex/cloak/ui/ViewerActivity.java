/*
 * Opens the file named by the EX_PATH extra in a fragment chosen by its extension. Images and PDFs
 * show without a title bar and get the type name as a "format" argument, while text goes to
 * TextViewer. The fragment receives the file as a FileProvider content URI. A missing path shows
 * an error toast and closes the activity. A dialog tagged "err" closes the viewer when clicked,
 * and other dialogs are only dismissed.
 */
package com.ralvadex.cloak.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.ViewerHelper;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.Dialogs;

import java.io.File;

public class ViewerActivity extends CloakActivity implements BaseDialog.DialogListener {

  boolean mBound = false;
  String mFilePath;
  /** Fragment showing the document, chosen by document type */
  ViewerFragment mFragment;
  DocumentTypeHelper.DocumentType mDocumentLocalType;
  /** Set when the document is shown as text */
  boolean mForceText = false;

  boolean mRegistered = false;
  boolean mDeleted = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    mFilePath = getIntent().getStringExtra(CloakConstants.EX_PATH);
    // super.onCreate still runs before finishing, because Android requires every onCreate to call
    // through to it.
    if (mFilePath == null) {
      super.onCreate(savedInstanceState);
      Dialogs.showToast(this, R.string.err_exception);
      finish();
      return;
    }
    mDocumentLocalType = DocumentTypeHelper.getDocumentTypeByExtension(mFilePath);
    // The fragment and window features are chosen before super.onCreate, because features must be
    // requested before the content is set.
    if (ViewerHelper.isImage(mDocumentLocalType)) {
      supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
      mFragment = new ImageFragment();
      // Pass the document format to the fragment
      final Bundle args = new Bundle();
      args.putString("format", mDocumentLocalType.name());
      mFragment.setArguments(args);
    } else if (ViewerHelper.isText(mDocumentLocalType)) {
      mForceText = true;
      mFragment = new TextViewer();
    } else if(ViewerHelper.isPdf(mDocumentLocalType)) {
      supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
      mFragment = new PdfFragment();
      // Pass the document format to the fragment
      final Bundle args = new Bundle();
      args.putString("format", mDocumentLocalType.name());
      mFragment.setArguments(args);
    }

    // A type that is neither image, text nor PDF leaves mFragment null, so no fragment is added
    // below.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.viewer);
    FragmentManager fm = getSupportFragmentManager();

    // The authority must match a FileProvider declared in the manifest, and the file must lie
    // under its configured paths, or getUriForFile throws IllegalArgumentException.
    final Uri uri = FileProvider.getUriForFile(ViewerActivity.this, "com.ralvadex.cloak.fileProvider",
        new File(mFilePath));

    // After recreation, the restored fragment in content_frame is reused and given the URI again,
    // since the URI is not kept in its saved state. The instance built above is then discarded.
    if (fm.findFragmentById(R.id.content_frame) instanceof ViewerFragment) {
      mFragment = (ViewerFragment) fm.findFragmentById(R.id.content_frame);
      mFragment.setStream(uri);
    } else if (mFragment != null
        && (fm.getFragments() == null || !fm.getFragments().contains(mFragment))) {
      mFragment.setStream(uri);
      // commitAllowingStateLoss lets the add go ahead even after state was saved, at the cost of
      // losing it if the activity is later restored.
      fm.beginTransaction().add(R.id.content_frame, mFragment).commitAllowingStateLoss();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Dialogs are dismissed only when the activity is really ending, not on an ordinary stop.
    if (isFinishing()) {
      dismissBaseDialog();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up returns to the parent activity declared for this one.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCancel(final BaseDialog dialog) {
    if (dialog == null) {
      return;
    }
    if (dialog.getDialog() == dialog.getDialog()) {
      finish();
    }
  }

  @Override
  public void onClick(BaseDialog dialog, int which) {
    super.onClick(dialog, which);
    if (dialog == null) {
      dialog.dismiss();
    } else if (dialog.getDialogTag().equals("err")) {
      dismissBaseDialog();
      finish();
    } else {
      dismissBaseDialog();
    }
  }
}
