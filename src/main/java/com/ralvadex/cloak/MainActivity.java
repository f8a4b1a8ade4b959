/*
 * The app's main screen: a tabbed ViewPager with a floating button that opens a picker for note,
 * photo, cloak and uncloak. Outside screens and permission prompts are started from here, and
 * their results come back through onActivityResult and onRequestPermissionsResult, which then call
 * CloakHelper to cloak or uncloak a URI. Service results arrive in the @ResponseHandler methods,
 * which dismiss dialogs, show errors or follow-up prompts and refresh the pager's fragments. Two
 * cursor loaders count unread requests and replies for the tab badges. Dialog clicks are routed by
 * tag to handlers registered in onResume, and fields such as imageFile, currentData and
 * sharedFileId carry state from a request to its later result.
 */
package com.ralvadex.cloak;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ralvadex.cloak.chat.client.ChatFcmMessageHandler;
import com.ralvadex.cloak.cloakweb.CloakWebActivity;
import com.ralvadex.cloak.contact.GetUserInfoTask;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.ui.TextEntryActivity;
import com.ralvadex.cloak.ui.widget.RoundedRectangle;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.cloak.utils.CloakHelper;
import com.ralvadex.cloak.utils.DocumentTypeHelper;
import com.ralvadex.cloak.utils.LoginHelper;
import com.ralvadex.compat.function.Consumer;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.License;
import com.ralvadex.db.query.CloakFiles;
import com.ralvadex.db.query.LicenseReplies;
import com.ralvadex.db.query.LicenseSolicitations;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.fcm.FcmUtil;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.helper.AccountConfigHelper;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.helper.FileApiHelper;
import com.ralvadex.service.model.AddRecipientsOutput;
import com.ralvadex.service.model.CSREnrollmentCloakCertOutput;
import com.ralvadex.service.model.CloakFileOutput;
import com.ralvadex.service.model.ListCloakFilesOutput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.service.model.ProcessCACertOutput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.service.model.RegisterCloakCertOutput;
import com.ralvadex.service.model.SendLicenseReplyOutput;
import com.ralvadex.service.model.SendLicenseSolicitationInput;
import com.ralvadex.service.model.SendLicenseSolicitationOutput;
import com.ralvadex.service.model.UncloakFileOutput;
import com.ralvadex.service.model.UploadFileOutput;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.DataHandler;
import com.ralvadex.ui.DialogHandler;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.helper.FileHelper;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.MarketingUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.file.GetFileStreamCodeResponse;
import com.ralvadex.ws.client.model.key.CloakCertInfo;
import com.ralvadex.ws.client.model.license.reply.LicenseResult;
import com.ralvadex.ws.client.model.user.UserProfileInfo;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Also acts as the LoaderCallbacks for both unread-count loaders, telling them apart by loader id.
 * The View.OnClickListener implementation is empty; the floating button has its own listener.
 */
public class MainActivity extends CloakActivity
                          implements
                          DataHandler, View.OnClickListener,
                          LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Request code given to requestPermissions by takePhoto. onRequestPermissionsResult matches it
   * to resume the capture.
   */
  private static final int PERMISSIONS_REQUEST_CAMERA = 1;
  /**
   * Request code that importCloakFile passes to handleStoragePermission. A grant under this code
   * resumes startCloakFileWork on currentData.
   */
  public static final int PERMISSIONS_REQUEST_STORAGE = 2;
  /**
   * Bundle key under which onSaveInstanceState stores the selected tab and onRestoreInstanceState
   * reads it back.
   */
  public static String POSITION = "POSITION";

  private LoginHelper loginHelper;
  /**
   * The fragments are reached only through this adapter: refresh calls, forwarded service results
   * and unread counts all pass through it.
   */
  public MainFragmentPagerAdapter pagerAdapter;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  /**
   * Capture target for the camera. takePhoto creates it, and onSaveInstanceState stores its path.
   * A cancelled capture deletes the file and resets this field to null.
   */
  private File imageFile = null;
  /**
   * Latest counts written by setSentUnreadCount and setReceivedUnreadCount, which also decide
   * whether each badge shows.
   */
  private int sentUnread = 0;
  private int receivedUnread = 0;
  /**
   * Kept as fields so stopPeriodicSolicitationRefresh can remove exactly the runnable that
   * periodicSolicitationRefresh posted.
   */
  private Handler periodicRefreshHandler;
  private Runnable runnableCode;

  /**
   * Keyed by file name. When an uncloak completes, handleUncloak hides and removes the entry named
   * by output.fileName. Progress updates look up output.progressMessage instead.
   */
  public HashMap<String, ProgressBar> progressBars = new HashMap<>();

  /**
   * Dialog tags. Each tag is the key that registerDialogHandlers uses to route that dialog's
   * button clicks.
   */
  private static final String TAG_REG_CERT_FAILED = "regCertFailed";
  private static final String TAG_EXPORT_KEY = "exportkey";
  private static final String TAG_IMPORT_KEY = "importkey";
  private static final String TAG_GET_CLOAK_CERT_ERROR = "getCloakCertError";
  private static final String TAG_CSR_MESSAGE = "csrMessage";

  // File Id of shared file upon completion of a successful upload
  private String sharedFileId;
  // File name of shared file upon completion of a successful upload
  private String sharedFileName;

  /**
   * Set from the launching intent. When true, onCreate skips the user-managed certificate check.
   */
  private boolean fromVerification = false;

  /**
   * Builds the tabs, action bar and fonts first. Login-dependent work runs only after a successful
   * autoLogin.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Intent intent = this.getIntent();

    fromVerification = intent.getBooleanExtra("from_verification", false);

    // Shows the up arrow only while fragments sit on the back stack. This runs on every push or
    // pop, so it overrides the initial state set just below.
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(LogUtil.getTag(), "stackHeight: " + stackHeight);
        ActionBar ab = getSupportActionBar();
        if(ab == null) return;
        if (stackHeight > 0) { // if we have something on the stack (doesn't include the current shown fragment)
          ab.setHomeButtonEnabled(true);
          ab.setDisplayHomeAsUpEnabled(true);
        } else {
          ab.setDisplayHomeAsUpEnabled(false);
          ab.setHomeButtonEnabled(false);
        }
      }
    });
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      // The up button starts enabled unless MainApplication.contactFragInd is
      // "contact_type_select". The same test guards both the up arrow and the home button.
      if (!TextUtil.equal("contact_type_select", ((MainApplication) getApplication()).contactFragInd)) {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      if (!TextUtil.equal("contact_type_select", ((MainApplication) getApplication()).contactFragInd)) {
        this.getSupportActionBar().setHomeButtonEnabled(true);
      }
    }
    loginHelper = new LoginHelper(this);

    // Declared final because the page-change listener below shows it on page 0 and hides it on
    // every other page.
    final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(LogUtil.getTag(), "floating button tapped");
        showSelectTaskDialog();
      }
    });

    // The guide is shown only while this setting is true. showQLinkGuide clears it once the guide
    // has been removed.
    if (SettingsManager.getShowInAppGuide1(this.getContext())) {
      showQLinkGuide();
    }

    viewPager = (ViewPager) findViewById(R.id.viewpager);
    pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), this);
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageSelected(int position) {
        setPageTitle(position);
        if (position == 0) {
          fab.show();
        } else {
          fab.hide();
        }

        // tabLayout is assigned further down in onCreate, so this loop needs that assignment to
        // have run before the first page change.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
          TabLayout.Tab tab = tabLayout.getTabAt(i);
          if (tab != null) {
            if (i == position) {
              // store the selected tab position
              ((MainApplication) getApplication()).tabPosition = i;
              // set the focused tab background
              DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(MainActivity.this.getContext(), R.color.colorPrimaryDark));
            } else {
              // set the unfocused tab background
              DrawableCompat.setTint(tab.getIcon(), ContextCompat.getColor(MainActivity.this.getContext(), R.color.colorPrimary));
            }
          }
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {}
    });
    // Sets the title for the page shown at start, because the listener above only fires on later
    // changes.
    setPageTitle(viewPager.getCurrentItem());

    tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
    tabLayout.setupWithViewPager(viewPager);

    // Icons and titles come from adapter arrays indexed by tab position, so each array needs at
    // least getTabCount() entries.
    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      tab.setIcon(pagerAdapter.imageResId[i]);
      tab.setText(pagerAdapter.tabTitle[i]);
    }

    /* Remove shadow from actionbar */
    if (getSupportActionBar() != null) {
      getSupportActionBar().setElevation(0);
    }

    // Sets the app-wide default font for the Calligraphy library. setPageTitle adds its own
    // typeface span on top.
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
      .setDefaultFontPath("FiraSans-Regular.otf")
      .setFontAttrId(R.attr.fontPath)
      .build());

    // imageFile must be restored before any camera result arrives. The CAMERA branch of
    // onActivityResult uses it without a null check.
    if (savedInstanceState != null && savedInstanceState.containsKey(CloakConstants.EX_IMAGE)) {
      imageFile = new File(savedInstanceState.getString(CloakConstants.EX_IMAGE));
    }

    // Setup continues only when autoLogin returns 0: user info, sync, pending imports, loaders,
    // account config, the certificate check and chat registration. For any other result none of
    // these run here.
    if (loginHelper.autoLogin(true) == 0) {
      init();
      initializeSync();
      // Imports are also processed in onResume, so files queued while the activity was stopped get
      // picked up there too.
      processImportCloakFile();

      // Loader LOADER_COUNT_SENT counts sent replies and every other id counts received
      // solicitations (see onCreateLoader). An existing loader is restarted so its count query runs
      // again. The early returns below also skip loader LOADER_COUNT_RECEIVED, loading the account
      // config, the certificate check and chat FCM registration.
      LoaderManager lm = LoaderManager.getInstance(this);
      if (lm.getLoader(CloakConstants.LOADER_COUNT_SENT) != null) {
        lm.restartLoader(CloakConstants.LOADER_COUNT_SENT, null, this);
      } else {
        Log.d(LogUtil.getTag(), "lm: " + lm);

        // Before the first loader is created, a session and a non-empty user name are required.
        // onCreateLoader needs the name for its selection.
        UserCredential cred = UserCredential.current(this);
        if (!cred.hasSession()) {
          Log.w(LogUtil.getTag(), "No user cred session");
          return;
        }
        if (TextUtil.isEmpty(cred.user.get())) {
          Log.w(LogUtil.getTag(), "Username is empty! FIXME !!!");
          return;
        }

        lm.initLoader(CloakConstants.LOADER_COUNT_SENT, null, this);
      }

      lm = LoaderManager.getInstance(this);
      if (lm.getLoader(CloakConstants.LOADER_COUNT_RECEIVED) != null) {
        lm.restartLoader(CloakConstants.LOADER_COUNT_RECEIVED, null, this);
      } else {
        lm.initLoader(CloakConstants.LOADER_COUNT_RECEIVED, null, this);
      }

      // Loads the account configuration once per creation, after login has succeeded.
      AccountConfigHelper.loadAccountConfig(this);

      Log.d(LogUtil.getTag(), "In MainActivity, onCreate getCloakCertType: " + SettingsManager.getCloakCertType(this));
      Log.d(LogUtil.getTag(), "In MainActivity, onCreate getCloakCertExpiry: " + SettingsManager.getCloakCertExpiry(this));

      if (!fromVerification) {
        checkUserManagedCloakCert();
      }

      // Registers chat FCM handling. It is reached only when no early return above was taken.
      ChatFcmMessageHandler.register(this);
    }
  }

  /**
   * Overlays a guide bubble for three seconds, then removes it and turns the setting off so it is
   * shown just once.
   */
  private void showQLinkGuide() {
    final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.contextual_guide);
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    int height = displaymetrics.heightPixels;
    int width = displaymetrics.widthPixels;
    String line1 = getString(R.string.qlink_guide_line1);
    String line2 = getString(R.string.qlink_guide_line2);
    String line3 = getString(R.string.qlink_guide_line3);
    // The four numbers are computed from screen width. On a 1080-pixel-wide screen they become
    // 780, 20, 1020 and 200.
    RoundedRectangle rect = new RoundedRectangle(getContext(), width - 300, 20, width - 60, 200, line1, line2, line3);
    relativeLayout.addView(rect, 0);
    // A plain thread does the 3000 ms wait so the UI thread stays free. View removal and the
    // settings write go back through runOnUiThread.
    new Thread() {
      public void run() {
        try{
          Thread.sleep(3000);
        } catch (InterruptedException e) {}
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Removes whatever sits at index 0, which is the rectangle inserted at index 0 above.
            relativeLayout.removeViewAt(0);
            SettingsManager.setShowInAppGuide1(MainActivity.this.getContext(), false);
          }
        });
      }
    }.start();
  }

  /**
   * Positions 0 to 3 each have a title string; any other position gets an empty title. The text is
   * upper-cased in the default locale, then given a typeface span and a brand-colour span.
   */
  private void setPageTitle(int position) {
    String pageTitle;
    switch (position) {
      case 0:
        pageTitle = getString(R.string.cloak);
        break;
      case 1:
        pageTitle = getString(R.string.title_requests);
        break;
      case 2:
        pageTitle = getString(R.string.title_approvals);
        break;
      case 3:
        pageTitle = getString(R.string.title_chat);
        break;
      default:
        pageTitle = "";
        break;
    }

    SpannableString s = new SpannableString(pageTitle.toUpperCase(Locale.getDefault()));
    s.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "microsoft_extended_att.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.branding_color_primary)), 0, pageTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    setActionBarTitle(s);
  }

  /**
   * Starts GetUserInfoTask for the current user. It is called only after autoLogin has returned 0.
   */
  private void init() {
    UserCredential cred = UserCredential.current(this);
    new GetUserInfoTask(this, cred.user.get()).execute();
  }

  /**
   * Saves the selected tab. The capture file path is saved too, but only while a photo is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
    if (imageFile != null) {
      outState.putString(CloakConstants.EX_IMAGE, imageFile.getAbsolutePath());
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // getInt returns 0 when the key is missing, so a bundle without a position opens the first
    // page.
    viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
  }

  @Override
  public void onClick(View v) {}

  /**
   * The capture file is created before the permission check. That way both the immediate path and
   * the later permission callback find imageFile set.
   */
  public void takePhoto() {
    imageFile = FileUtil.createImageFile(this, "Cloak");

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // On grant, onRequestPermissionsResult calls takePhotoAfterPermission. On denial nothing
      // happens, and imageFile stays set.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
    } else {
      takePhotoAfterPermission();
    }
  }

  public void takePhotoAfterPermission() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera app writes to a content URI from this FileProvider authority rather than to a raw
    // path. onActivityResult rebuilds the same URI from imageFile.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.ralvadex.cloak.fileProvider", imageFile));

    startActivityForResult(intent, CloakConstants.CAMERA);
  }

  /**
   * Request code FILE_CHOOSER means cloak and FILE_CHOOSER_UNCLOAK means uncloak. If no chooser app
   * exists, the failure is only logged.
   */
  public void chooseFile(boolean isForCloak) {
    // FileUtils.createGetContentIntent builds the pick intent, and the system chooser wraps it so
    // the user can pick an app.
    Intent target = FileUtils.createGetContentIntent();
    // Create the chooser Intent
    Intent intent = Intent.createChooser(target, getString(R.string.dialog_title_upload));
    // start Activity for Result
    int requestCode = CloakConstants.FILE_CHOOSER;
    if (!isForCloak) {
      requestCode = CloakConstants.FILE_CHOOSER_UNCLOAK;
    }

    try {
      startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException ex) {
      Log.e(LogUtil.getTag(), "ActivityNotFoundException in MainActivity.chooseFile");
    }
  }

  /**
   * Cancel or an empty URI returns true. A usable URI starts the upload through
   * FileApiHelper.uploadClkFile and returns false, the same value the TAG_UNCLOAK handler returns
   * while its wait dialog must stay.
   */
  private boolean handleSharedLink(BaseActivity activity, Bundle payload, int which) {
    Log.d(LogUtil.getTag(), "Handling shared link click.");

    if (which != Dialog.BUTTON_POSITIVE) {
      Log.d(LogUtil.getTag(), "User canceled shared link.");
      return true;
    }

    Uri uri = payload.getParcelable(CloakConstants.EX_URI);
    UserCredential userCredential = UserCredential.current(this);
    String uname = userCredential.user.get();

    if (uri == null || TextUtil.isEmpty(uri.toString())) {
      Log.d(LogUtil.getTag(), "Uri cannot be empty");
      return true;
    } else {
      FileApiHelper.uploadClkFile(this, uri);
    }
    return false;
  }

  /**
   * Removes the file from disk first. The database record is deleted only when the disk delete
   * succeeded; when no record matches, nothing more happens. Every path returns true.
   */
  private boolean deleteCloakFile(BaseActivity activity, Bundle payload, int which) {
    Log.d(LogUtil.getTag(), "Handling delete click.");
    if (which != Dialog.BUTTON_POSITIVE) {
      Log.d(LogUtil.getTag(), "User canceled delete.");
      return true;
    }

    String path = payload.getString(CloakConstants.EX_PATH);
    Log.d(LogUtil.getTag(), "In deleteCloakFile path " + path);

    String uname = UserCredential.current(this).user.get();
    if (TextUtil.isEmpty(path) || TextUtil.isEmpty(uname)) {
      Log.d(LogUtil.getTag(), "Path/user cannot be empty: path=" + path + ", user=" + uname);
      return true;
    }

    File file = new File(path);
    if (!file.delete()) {
      Log.w(LogUtil.getTag(), "Failed to delete " + path);
      return true;
    }

    CloakFiles.find(this, uname, path).ifPresent(new Consumer<CloakFile>() {
      @Override
      public void accept(CloakFile t) {
        QueryHelper.delete(activity, t);
      }
    });

    return true;
  }

  /**
   * With id LOADER_COUNT_SENT this returns the number of unread, visible, accepted or rejected replies to this
   * user's solicitations. Any other id returns the number of unread, visible solicitations
   * addressed to this user. A NULL hidden column counts as visible and a NULL unread column counts
   * as unread. When there is no user, the result is null.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
    String uname = UserCredential.current(this).user.get();
    if (uname == null) {
      Log.d(LogUtil.getTag(), "In MainActivity onCreateLoader uname is null");
      return null;
    }
    Log.d(LogUtil.getTag(), "arg0: " + arg0);
    // A single loader-id comparison chooses the query. Every id other than LOADER_COUNT_SENT gets
    // the received-solicitation count.
    Boolean isSent = arg0 == CloakConstants.LOADER_COUNT_SENT;
    Log.d(LogUtil.getTag(), "sent: " + isSent);

    Loader<Cursor> loader;
    if (isSent) {
      String[] projection = { "count(*)" };
      final String selection = "solicitor = ? AND (hidden IS NULL OR hidden != ? ) " +
        "AND (result = ? OR result = ? ) " +
        "AND (unread IS NULL OR unread = ? )";
      // The argument order must follow the placeholders: user, the mapped true value for hidden,
      // ACCEPTED, REJECTED, then the mapped true value for unread. DbModel.getMappedValue(true) is
      // compared as a string against the stored column.
      final String[] selectionArgs = new String[] { uname, String.valueOf(DbModel.getMappedValue(true)),  LicenseResult.ACCEPTED.toString(), LicenseResult.REJECTED.toString(), String.valueOf(DbModel.getMappedValue(true))};
      Log.d(LogUtil.getTag(), "sent selection: " + selection);
      Log.d(LogUtil.getTag(), "sent args: " + uname);
      loader = new CursorLoader(this, LicenseReply.URI, projection, selection, selectionArgs, null);
    } else { // received
      String[] projection = { "count(*)" };
      final String selection = "approver = ? AND (hidden IS NULL OR hidden != ? ) " +
        "AND (unread IS NULL OR unread = ? )";
      final String[] selectionArgs = new String[] { uname, String.valueOf(DbModel.getMappedValue(true)), String.valueOf(DbModel.getMappedValue(true))};
      // Returns straight from this branch; the shared return below only serves the sent branch.
      return new CursorLoader(this, LicenseSolicitation.URI, projection, selection, selectionArgs, null);
    }

    return loader;
  }

  /**
   * Reads the count from column 0 of the first row. An empty or closed cursor sets the matching
   * badge to 0, and a null loader or cursor leaves both badges as they were.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    if (arg0 == null || arg1 == null) {
      return;
    }

    Log.d(LogUtil.getTag(), "In MainActivity, onLoadFinished, arg0: " + arg0 + " arg1: " + arg1);
    if (arg1.moveToFirst()) {
      Log.d(LogUtil.getTag(), "arg0.getId: " + arg0.getId());
      Log.d(LogUtil.getTag(), "arg1.isClosed: " + arg1.isClosed());

      if(!arg1.isClosed()){
        boolean isSent = arg0.getId() == CloakConstants.LOADER_COUNT_SENT;
        setUnreadCount(isSent, arg1.getInt(0));
      } else {
        setUnreadCount(arg0.getId() == CloakConstants.LOADER_COUNT_SENT, 0);
      }
    } else {
      setUnreadCount(arg0.getId() == CloakConstants.LOADER_COUNT_SENT, 0);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    // Only logs; the badges keep their last counts until the next load.
    Log.d(LogUtil.getTag(), "In MainActivity, onLoaderReset, arg0: " + arg0);
  }

  /**
   * Reads the stored credential with UserCredential.load. If no session exists, it shows an alert
   * tagged tag_invalid_session, and that alert's handler sends the user to login.
   */
  private void checkSession() {
    UserCredential cred = UserCredential.load(this);
    if (cred.hasSession()) {
      return;
    }
    Log.w(LogUtil.getTag(), "User session lost.");

    BaseDialog.alert(this)
          .setTag("tag_invalid_session")
          .setTitle(R.string.title_session_timeout)
          .setText(R.string.msg_session_timeout)
          .setNeutralButton(android.R.string.ok)
          .show();
  }

  /**
   * The new name is the typed text with the old file's extension appended exactly as
   * FileUtils.getExtension returns it; no separator is added here. The file is moved inside the
   * Cloak folder.
   */
  private boolean handleRename(BaseDialog dlg, Bundle bundle, int which) {
    Log.d(LogUtil.getTag(), "In handleRename");
    if (which != Dialog.BUTTON_POSITIVE) {
      Log.d(LogUtil.getTag(), "User cancelled rename.");
      Dialogs.dismissDialogs(this);
      return true;
    }

    final String inputFileName = dlg.getText();

    final String oldPath = bundle.getString(CloakConstants.EX_PATH);
    if (TextUtils.isEmpty(oldPath)) {
      Dialogs.dismissDialogs(this);
      return true;
    }

    String newFileName = inputFileName + FileUtils.getExtension(oldPath);
    File newCloakDir = FileUtil.createFile(this, "Cloak", newFileName);
    final String newPath = newCloakDir.getAbsolutePath();

    File oldCloakFile = new File(oldPath);
    File newCloakFile = new File(newPath);
    // Any failure of renameTo, not only a taken name, shows the filename_taken toast, and the
    // database stays unchanged.
    if (oldCloakFile.renameTo(newCloakFile)) {
      final String uname = UserCredential.current(this).user.get();
      // Looks up the record by the old path. If none exists, a fresh CloakFile is saved.
      CloakFile cloakFile = CloakFiles.find(this, uname, oldPath).orElse(new CloakFile());

      // Update file path
      cloakFile.path.set(newPath);
      // The record is found by the old path; if none matches, a new CloakFile is used. Either way
      // it gets the new name, is flagged as not a cloak file and is timestamped now before being
      // saved.
      cloakFile.originalName.set(newFileName);
      cloakFile.isCloakFile.set(false);
      cloakFile.createdAt.set(new Date());
      QueryHelper.save(this, cloakFile);

      pagerAdapter.refreshFileFragment();
    } else {
      Dialogs.showToast(MainActivity.this, R.string.filename_taken);
    }

    // Open dialogs are dismissed on every path. Each path returns true.
    Dialogs.dismissDialogs(this);
    return true;
  }

  /**
   * Runs on each onResume. Handlers are keyed by dialog tag, and onPause removes only
   * tag_invalid_session.
   */
  private void registerDialogHandlers() {
    addDialogHandler("tag_invalid_session", new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog, Bundle bundle, int which) {
        // Any button on the session-timeout alert closes this screen and opens login.
        loginHelper.closeAndLaunchLogin();
        return true;
      }
    });

    addDialogHandler(CloakConstants.TAG_RENAME_DIALOG, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog, Bundle bundle, int which) {
        Log.d(LogUtil.getTag(), "In onclick of TAG_RENAME_DIALOG");
        return handleRename(baseDialog, bundle, which);
      }
    });

    addDialogHandler(CloakConstants.TAG_SHARED_LINK_DIALOG, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog, Bundle bundle, int which) {
        Log.d(LogUtil.getTag(), "In onclick of TAG_SHARED_LINK_DIALOG");
        return handleSharedLink(activity, bundle, which);
      }
    });

    addDialogHandler(CloakConstants.TAG_CLK_INFO_DIALOG, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog,
        Bundle bundle,
        int which) {
        Log.d(LogUtil.getTag(), "In onclick of TAG_CLK_INFO_DIALOG");
        return true;
      }
    });

    addDialogHandler(CloakConstants.TAG_DELETE_DIALOG, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog, Bundle bundle, int which) {
        return deleteCloakFile(activity, bundle, which);
      }
    });

    addDialogHandler(CloakConstants.TAG_UNSUPP_CLOAK_FILE, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity baseActivity, BaseDialog baseDialog, Bundle bundle, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
          // Only the positive button opens the store listing for this app's own package name.
          // Cancel just closes the dialog.
          String url = "market://details?id=" + getPackageName();
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
      }
    });

    addDialogHandler(CloakConstants.TAG_CLOAK, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity baseActivity, BaseDialog baseDialog, Bundle bundle, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
          // The file that failed to uncloak comes in the dialog payload.
          startActivity(CloakShareActivity.Mode.CLOAK_SHARE.getIntent(baseActivity).setData(Uri.parse(bundle.getString("uri"))));
        }
        return true;
      }
    });

    addDialogHandler(CloakConstants.TAG_UNCLOAK, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity baseActivity, BaseDialog baseDialog, Bundle bundle, int which) {
        Log.d(LogUtil.getTag(), "In MainActivity onClick which " + which);
        if (which != Dialog.BUTTON_POSITIVE) {
          Log.d(LogUtil.getTag(), "In MainActivity onClick cancelled");
          return true;
        }

        // The license JSON comes from the payload that showKeyRequestDialog attached. If it cannot
        // be parsed, nothing is sent.
        String licenseJson = bundle.getString("license");
        License license = JsonUtil.fromJson(License.class, licenseJson);
        if (license == null) {
          Log.w(LogUtil.getTag(), "No doc license found during request for owner approval");
          return true;
        }

        dismissBaseDialog();

        Log.d(LogUtil.getTag(), "license in dialog handler:" + JsonUtil.toJsonString(license));

        // request new key
        long requestId = getRequestId();
        BaseDialog.DialogMode.MODE_PROG_INDET.getDialog(baseActivity)
          .setTag(CloakConstants.TAG_WAIT_DIALOG)
          .setText(R.string.sending_key_request)
          .setOperationId(requestId)
          .show();

        SendLicenseSolicitationInput input = new SendLicenseSolicitationInput();
        input.license.set(license);
        input.accessRights.set(String.valueOf(65535));
        BaseOperations.SEND_LICENSE_SOLICITATION
                      .withRequestId(requestId)
                      .start(baseActivity, input);

        return false; // Avoid dismissing the wait dialog.
      }
    });

    // Hide license solicitation and corresponding reply when client user purges it
    addDialogHandler(CloakConstants.TAG_DELETE_SOLICITATION, new DialogHandler() {
      @Override
      public boolean onClick(BaseActivity activity, BaseDialog baseDialog, Bundle bundle, int which) {

        if (which != Dialog.BUTTON_POSITIVE) {
          return true;
        }

        Log.d(LogUtil.getTag(), "Deleting or hiding solicitation records");
        // The payload key is ex_solicitation_id. The solicitation and its replies are hidden
        // rather than deleted, and a missing id changes nothing.
        String solicitationId = bundle.getString("ex_solicitation_id");
        Log.d(LogUtil.getTag(), "sol id: " + solicitationId);
        if(solicitationId != null) {
          LicenseSolicitations.hide(getContext(), solicitationId);
          LicenseReplies.hide(getContext(), solicitationId);
        }

        return true;
      }
    });

    addDialogHandler(TAG_EXPORT_KEY, new DialogHandler() {
      public boolean onClick(
        BaseActivity activity,
        BaseDialog dialog,
        Bundle data,
        int which) {

        // Only the neutral OK button dismisses the dialogs. Any other button still returns true.
        if (which == Dialog.BUTTON_NEUTRAL) {
          Dialogs.dismissDialogs(activity);
        }
        return true;
      };
    });

    addDialogHandler(TAG_REG_CERT_FAILED, new DialogHandler() {
      public boolean onClick(
        BaseActivity activity,
        BaseDialog dialog,
        Bundle data,
        int which) {

        // Handled the same way as TAG_EXPORT_KEY: the neutral button dismisses all dialogs.
        if (which == Dialog.BUTTON_NEUTRAL) {
          Dialogs.dismissDialogs(activity);
        }
        return true;
      };
    });

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Handlers are registered before checkSession, so the session alert it may show already has a
    // click handler.
    registerDialogHandlers();
    // Starts a new repeating refresh on each resume; onPause stops it, so at most one chain keeps
    // running.
    periodicSolicitationRefresh();
    checkSession();

    AppEventsLogger.activateApp(getApplication());

    // Refresh FCM token on the server
    Log.d(LogUtil.getTag(), "In MainActivity onResume");
    if (loginHelper.autoLogin(true) == 0) {
      Log.d(LogUtil.getTag(), "In MainActivity onResume bf registerFCMToken");
      // The FCM token is refreshed on the server only after autoLogin returns 0.
      FcmUtil.registerFCMToken(getContext(), false);
    }
    int tabPosition = ((MainApplication) getApplication()).tabPosition;
    // Position 0 is skipped, because that page is what a fresh ViewPager shows anyway.
    if (tabPosition != 0) {
      viewPager.setCurrentItem(tabPosition);
    }
    processImportCloakFile();
  }

  @Override
  protected void onPause() {
    // Undoes the onResume work: without stopping the refresh, each later resume would add another
    // repeating runnable.
    removeDialogHandler("tag_invalid_session");
    stopPeriodicSolicitationRefresh();

    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A camera grant checks only the first result, and a camera denial does nothing. Codes 3 and 4
    // reopen the file chooser for cloak and uncloak. Storage denial shows a toast through
    // handleDeniedPermission.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_CAMERA:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          takePhotoAfterPermission();
        }
        break;
      case PERMISSIONS_REQUEST_STORAGE:
        // hasAllPermissionsGranted treats an empty result array as granted, so the work still runs
        // then.
        if (hasAllPermissionsGranted(grantResults)) {
          startCloakFileWork();
        } else {
          handleDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.external_storage_access, R.string.external_storage_access_denied);
        }
        break;
      case 3:
        if (hasAllPermissionsGranted(grantResults)) {
          chooseFile(true);
        } else {
          handleDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.external_storage_access, R.string.external_storage_access_denied);
        }
        break;
      case 4:
        if (hasAllPermissionsGranted(grantResults)) {
          chooseFile(false);
        } else {
          handleDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.external_storage_access, R.string.external_storage_access_denied);
        }
        break;
    }
  }

  /**
   * No message is shown below API level M. From M on, a pending rationale shows the first message;
   * otherwise the user has chosen never ask again, and the second message is shown.
   */
  public void handleDeniedPermission(String permission, int msgIfShouldShowRationale, int msgIfNeverAskAgain) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (shouldShowRequestPermissionRationale(permission)) {
        Toast.makeText(this, msgIfShouldShowRationale, Toast.LENGTH_LONG).show();
      } else {
        // User "Never ask again"?
        Toast.makeText(this, msgIfNeverAskAgain, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Returns false at the first DENIED entry. For example, {GRANTED, DENIED} gives false, and an
   * empty array gives true.
   */
  public static boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  /**
   * FileHelper sees every result first. Codes FILE_CHOOSER and FILE_CHOOSER_UNCLOAK come from
   * chooseFile, CAMERA from the camera, REQ_SETTINGS from settings and REQ_CLOAK_WEB from the web
   * screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    FileHelper.onActivityResult(this, requestCode, resultCode, data);

    // The defaults mean a camera capture, which leaves isPhoto true and sets isCamera, opens the
    // photo cloak screen with an empty file name.
    Uri uri = null;
    boolean isPhoto = true;
    boolean isCamera = false;
    String newFileName = "";

    switch (requestCode) {
      case CloakConstants.FILE_CHOOSER:
      case CloakConstants.FILE_CHOOSER_UNCLOAK:
        if (resultCode == Activity.RESULT_OK) {
          // On RESULT_OK the chooser result must carry data. Its URI names the file and also
          // decides the cloak screen.
          uri = data.getData();
          String fileName = DocumentTypeHelper.getNameWithExtension(MainActivity.this, uri);
          Log.d(LogUtil.getTag(), "In MainActivity, onActivityResult, File Chooser Uncloak name " + fileName);
          // Strips the last extension only. For example, "report.final.pdf" becomes
          // "report.final", and "notes" stays "notes".
          newFileName = fileName == null ? "" : fileName.replaceFirst("[.][^.]+$", "");
          if (fileName == null || fileName.lastIndexOf('.') == -1) {
            isPhoto = false;
          } else {
            DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(fileName);
            // BMP, JPEG, GIF and PNG count as photos; every other type, or a name without a dot,
            // uses the share screen.
            switch (dt) {
              case BMP:
              case JPEG:
              case GIF:
              case PNG:
                isPhoto = true;
                break;
              default:
                isPhoto = false;
                break;
            }
          }
        }
        break;
      case CloakConstants.CAMERA:
        // Any result other than RESULT_CANCELED counts as a capture, and the URI is rebuilt from
        // imageFile.
        if (resultCode != Activity.RESULT_CANCELED) {
          uri = FileProvider.getUriForFile(MainActivity.this, "com.ralvadex.cloak.fileProvider", imageFile);
          isCamera = true;
        } else {
          // On cancel the capture file that takePhoto created is deleted and the field cleared.
          if (imageFile.exists()) {
            imageFile.delete();
          }
          imageFile = null;
        }
        break;
      case CloakConstants.REQ_SETTINGS:
        // A sign-out from settings removes sync and opens login with the current user name. It
        // returns before the URI handling below.
        if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("res_sign_out", false)) {
          UserCredential cred = UserCredential.current(this);
          removeSync();
          loginHelper.closeAndLaunchLogin(cred.user.get());
          return;
        }
        break;
      case CloakConstants.REQ_CLOAK_WEB:
        // Only an OK result with res_cloak_web false shows the failure alert. This branch always
        // returns, because it never sets a URI.
        if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra("res_cloak_web", false)) {
          alertCloakWebFailed(null);
        }
        return;
    }

    if (uri != null) {
      if (requestCode == CloakConstants.FILE_CHOOSER_UNCLOAK) {
        Log.d(LogUtil.getTag(), "In MainActivity, FILE_CHOOSER_UNCLOAK");

        // Content URIs go straight to uncloak. Any other scheme must name a file ending in .clk,
        // case-insensitive in the English locale, and is copied with FileUtil.copyExtFile first.
        // For example, "DOC.CLK" passes.
        if ((uri.getScheme() == null) || (!uri.getScheme().equals("content"))) {
          String uriFileName = DocumentTypeHelper.getNameWithExtension(getContext(), uri);
          Log.d(LogUtil.getTag(), "In MainActivity, onActivityResult uncloak fileName " + uriFileName);

          if (uriFileName == null || !uriFileName.toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
            showNotCloakFileDialog();
            return;
          } else {
            FileUtil.copyExtFile(getContext(), uri, uriFileName);
          }
        }

        CloakHelper.uncloakFile(this, uri);
      } else  {
        // Cloak results open the photo or share mode, with the stripped name and whether the file
        // came from the camera.
        startActivity((isPhoto ? CloakShareActivity.Mode.CLOAK_PHOTO : CloakShareActivity.Mode.CLOAK_SHARE).getIntent(this)
                      .putExtra("ex_filename", newFileName)
                      .putExtra("ex_from_camera", isCamera)
                      .setData(uri));
      }
    }
  }

  @Override
  public void onDataReceived(Uri data) {
    // Data goes to whichever page is shown right now.
    pagerAdapter.onDataReceived(viewPager.getCurrentItem(), data);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass gets the item first; only items it leaves unhandled reach the switch.
    boolean ret = super.onOptionsItemSelected(item);
    if (ret) {
      return true;
    } else {
      ret = true;
    }

    switch (item.getItemId()) {
      case android.R.id.home:
        Log.d(LogUtil.getTag(), "Back tapped");
        String contactFragInd = ((MainApplication) getApplication()).contactFragInd;
        // From the personal groups or personal users screens, back pops two entries and resets the
        // indicator to "contact_type_select". Everywhere else it pops one entry.
        if (!TextUtil.isEmpty(contactFragInd) && ("personal_groups".equals(contactFragInd) || "personal_users".equals(contactFragInd))) {
          getSupportFragmentManager().popBackStack();
          getSupportFragmentManager().popBackStack();
          ((MainApplication) getApplication()).contactFragInd = "contact_type_select";
        } else {
          getSupportFragmentManager().popBackStack();
        }
        break;
      case R.id.action_settings:
        showSettingsScreen();
        break;
      case R.id.action_cloak_qr:
        startCloakWebMain();
        break;
      default:
        ret = false;
    }
    return ret;
  }

  public void showSettingsScreen() {
    Intent intent = new Intent(this, SettingsActivity.class);
    // Started for a result so onActivityResult can handle a sign-out made in settings.
    startActivityForResult(intent, CloakConstants.REQ_SETTINGS);
  }

  private boolean hasActiveProfile() {
    return !TextUtil.isEmpty(UserCredential.current(this).user.get());
  }

  /**
   * The screen can be locked only while a user name is stored.
   */
  @Override
  protected boolean isLockable() {
    return hasActiveProfile();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    Log.d(LogUtil.getTag(), "onNewIntent");
    // The import runs 200 ms later on the main thread.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        importCloakFile();
      }
    }, 200);

    super.onNewIntent(intent);
  }

  @SuppressWarnings("deprecation")
  private void processImportCloakFile() {
    Log.d(LogUtil.getTag(), "processing imported cloak file");
    // Asks for a message sync, then schedules the import 200 ms later.
    requestMessageSync();
    startImportCloakFile();
  }

  private void startImportCloakFile() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        importCloakFile();
      }
    }, 200);
  }

  private void importCloakFile() {
    MainApplication app = (MainApplication) getApplication();
    Iterator<Uri> iterator = app.getImports().iterator();

    while(iterator.hasNext()) {
      currentData = iterator.next();
      Log.d(LogUtil.getTag(), "Importing cloak file at: " + currentData);
      if (currentData.toString().startsWith("file:///")) {
        handleStoragePermission(PERMISSIONS_REQUEST_STORAGE);
      } else {
        startCloakFileWork();
      }
    }
  }

  /**
   * A single shared slot: a permission callback that arrives later works on whatever URI this
   * holds then.
   */
  Uri currentData;

  public void startCloakFileWork() {
    if (currentData == null) {
      return;
    }
    String fileName = getFileName(currentData);
    Log.d(LogUtil.getTag(), "getFileName: " + fileName);
    // The test is a substring match on the name, so "notes.clk" and "x.clk.bak" both go to
    // uncloak. Any other name is cloaked under its own name.
    if (currentData != null && getFileName(currentData).contains(".clk")) {
      CloakHelper.uncloakFile(this, currentData);
    } else {
      CloakHelper.cloakFile(this, currentData, getFileName(currentData));
    }
  }

  /**
   * For content URIs it asks the resolver for DISPLAY_NAME from the first row. Otherwise, or if
   * that lookup gives nothing, it uses the last path segment, so "docs/report.clk" gives
   * "report.clk".
   */
  public String getFileName(Uri uri) {
    String result = null;
    if (uri.getScheme().equals("content")) {
      Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      } finally {
        Log.d(LogUtil.getTag(), "before close cursor in MainActivity");
        if (cursor != null) {
          // The cursor is closed in finally, so an exception while reading does not leak it.
          cursor.close();
        }
      }
    }
    if (result == null) {
      result = uri.getPath();
      int cut = result.lastIndexOf('/');
      if (cut != -1) {
        result = result.substring(cut + 1);
      }
    }

    return result;
  }

  @ResponseHandler(CloakFileOutput.class)
  public void handleCloak(Intent intent, CloakFileOutput output) {
    if (output.completed.isTrue()) {
      Log.d(LogUtil.getTag(), "in handleCloak at MainActivity");
      Dialogs.dismissDialogs(this);

      BaseDialog dlg = getBaseDialog();
      if (dlg != null) {
        // Results are acted on only while the current base dialog is tagged TAG_CLOAK. Failed
        // recipients are reported before any error check.
        if (dlg.getDialogTag().equals(CloakConstants.TAG_CLOAK)) {
          ServiceError error = OperationHelper.getServiceError(intent, null);
          List<String> errRecipients = output.errorUsers.get();
          ClkManager.handleErrRecipients(this, errRecipients);

          boolean shareFileRequested = output.share.isTrue();
          String filePath = output.clkFilePath.get();
          boolean chatSent = false;
          if (error != ServiceError.OK) {
            Dialogs.alert(this, error, StatusMessageHelper.listToSring(errRecipients));
            return;
          }

          Boolean isShowAppRate = output.showAppRate.get();
          // If auto-chat flag is turned on, disable the share option.
          if (SettingsManager.getShareViaChat(getContext())) {
            chatSent = ChatOperations.sendChatNotification(this, output.clkFilePath.get(), output.recipients.get(), output.guestUsers.get());
          }

          Log.d(LogUtil.getTag(), "In MainActivity chatSent " + chatSent);

          // When the chat notice was sent, the share chooser is skipped even if sharing was
          // requested.
          if (chatSent) {
            shareFileRequested = false;
          }

          if (shareFileRequested) {
            Intent sharintent = new Intent(Intent.ACTION_SEND);
            // The cloaked file is shared through the FileProvider authority as a content URI, with
            // a chooser of any type. The app-rate dialog shows only when sharing does not happen.
            Uri secondUri = FileProvider.getUriForFile(this, "com.ralvadex.cloak.fileProvider", new File(filePath));
            sharintent.putExtra(Intent.EXTRA_STREAM, secondUri);
            sharintent.setType("*/*");
            sharintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
              startActivity(Intent.createChooser(sharintent, getResources().getText(R.string.share)));
            } catch (ActivityNotFoundException ex) {
              Dialogs.showToast(MainActivity.this, R.string.no_suitable_application);
            }
          } else if (isShowAppRate) {
            ClkManager.showAppRateDialog(this);
          }
        }
      }
    } else {
      double progress = (double) output.progress.get() * 100;
      int progress_i = (int) Math.round(progress / output.total.get());
    }
  }

  @ResponseHandler(SendLicenseSolicitationOutput.class)
  public void handleSendRequest(Intent intent, SendLicenseSolicitationOutput output) {
    Log.d(LogUtil.getTag(), "Has response SendLicenseSolicitationResponse: " + output.toJsonString());
    // Dismisses the wait dialog that the TAG_UNCLOAK handler opened. On success it fetches new
    // messages and asks for a sync.
    Dialogs.dismissDialogs(this);

    ServiceError error = OperationHelper.getServiceError(intent, null);
    if (!error.equals(ServiceError.OK)) {
      Dialogs.alert(this, error);
      return;
    }

    MessageHelper.fetchLatest(this);
    requestMessageSync();
  }

  public void showNotCloakFileDialog() {
    // Tagged TAG_ERR_DIALOG with a single OK button.
    BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
      .setTag(CloakConstants.TAG_ERR_DIALOG)
      .setNeutralButton(android.R.string.ok)
      .setText(R.string.please_select_cloak_file)
      .setTitle(R.string.error)
      .show();
  }

  private void showKeyRequestDialog(Intent intent, UncloakFileOutput output) {
    Log.d(LogUtil.getTag(), "In showKeyRequestDialog");
    final License license = output.license.get();
    if (license == null) {
      Log.w(LogUtil.getTag(), "License not given. Unable to request for key.");
      return;
    }

    String solicitor = UserCredential.current(this).user.get();
    String resourceId = license.getResourceId();

    // Counts this user's visible solicitations for the same resource. A count above 0 switches the
    // text to the "request again" wording.
    final String selection = "solicitor = ? AND (hidden IS NULL OR hidden != ? ) " +
      "AND (resource_id = ? )";
    final String[] selectionArgs = new String[] { solicitor, String.valueOf(DbModel.getMappedValue(true)), resourceId};
    Log.d(LogUtil.getTag(), "solicitor: " + solicitor + " resourceId: " + resourceId);
    int licenseSolicitationCnt = QueryHelper.count(this, LicenseSolicitation.class, selection, selectionArgs);
    Log.d(LogUtil.getTag(), "licenseSolicitation count: " + licenseSolicitationCnt);

    final String licenseCreator = license.getCreatorUsername();

    Log.d(LogUtil.getTag(), "returned license is: " + JsonUtil.toJsonString(license));

    Bundle argument = new Bundle();
    // The license travels to the TAG_UNCLOAK handler as JSON in the dialog payload.
    argument.putString("license", JsonUtil.toJsonString(license));

    String txt = getString(R.string.key_request_confirmation, license.getResourceName(), licenseCreator);
    if (licenseSolicitationCnt > 0) {
      txt = getString(R.string.key_request_again_confirmation, license.getResourceName(), licenseCreator);
    }

    BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
      .setTag(CloakConstants.TAG_UNCLOAK)
      .setTitle(R.string.no_key)
      .setText(txt)
      .setPositiveButton(android.R.string.yes)
      .setNegativeButton(android.R.string.no)
      .setPayload(argument)
      .show();

  }

  @ResponseHandler(UncloakFileOutput.class)
  public void handleUncloak(Intent intent, final UncloakFileOutput output) {
    Log.d(LogUtil.getTag(), "In MainActivity handleUncloak responsehandler");
    if (output.completed.isTrue()) {
      ServiceError status = OperationHelper.getServiceError(intent, null);
      Log.d(LogUtil.getTag(), "handle uncloak response " + status);
      Dialogs.dismissDialogs(this);

      // When the operation completes, the row's progress bar for this file name is hidden and
      // dropped from the map, whatever the result.
      ProgressBar progressBar = progressBars.get(output.fileName.get());
      if (progressBar != null) {
        progressBar.setVisibility(View.INVISIBLE);
        progressBars.remove(output.fileName.get());
      }

      if (status.equals(ServiceError.OK)) {
        final Uri sharedUri = Uri.parse(output.uri.get());
        final String fileName = output.fileName.get();

        if (sharedUri != null) {
          Dialogs.showToast(MainActivity.this, R.string.msg_uncloaked, fileName);
        }
      } else {
        // A missing license offers a key request, a too-recent file version offers an update, and
        // an invalid cloak file offers to cloak it. Every other error shows the generic dialog.
        if (status.equals(LocalError.CLIENT_LICENSE_NOT_FOUND)) {
          Log.d(LogUtil.getTag(), "License not found. Send key request.");
          showKeyRequestDialog(intent, output);
        } else if (status.equals(LocalError.CLIENT_CLOAK_FILE_VERSION_TOO_RECENT)) {
          BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
                               .setTag(CloakConstants.TAG_UNSUPP_CLOAK_FILE)
                               .setTitle(R.string.error)
                               .setText(R.string.please_update)
                               .setPositiveButton(R.string.update)
                               .setNegativeButton(android.R.string.cancel)
                               .show();
        } else if (status.equals(LocalError.CLIENT_INVALID_CLOAK_FILE)) {
          Bundle argument = new Bundle();
          argument.putString("uri", output.uri.get());
          BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
                               .setTag(CloakConstants.TAG_CLOAK)
                               .setTitle(R.string.error)
                               .setText(R.string.not_cloak_file)
                               .setPositiveButton(R.string.cloak_file)
                               .setNegativeButton(android.R.string.cancel)
                               .setPayload(argument)
                               .show();
        } else {
          showErrorDialog(status);
        }
      }
    } else {
      // Percent is rounded from progress times 100 over total. For example, 30 of 120 gives 25.
      double progress = (double) output.progress.get() * 100;
      int progress_i = (int) Math.round(progress / output.total.get());
      Log.d(LogUtil.getTag(), "MainActivity fileName r " + output.fileName.get());
      ProgressBar progressBar = progressBars.get(output.progressMessage.get());

      if (progressBar != null) {
        progressBar.setProgress(progress_i);
      }
    }
  }

  /**
   * Chooses the badge: true updates the sent tab, false the received tab.
   */
  private void setUnreadCount(boolean isSent, int cnt) {
    Log.d(LogUtil.getTag(), "In setUnreadCount num : " + cnt + " updateSent: " + isSent);
    if (isSent) {
      Log.d(LogUtil.getTag(), "In setUnreadCount sent");
      setSentUnreadCount(cnt);
    } else {
      Log.d(LogUtil.getTag(), "In setUnreadCount received");
      setReceivedUnreadCount(cnt);
    }
  }

  /**
   * Restarts only loaders that already exist. A loader that was never initialised is not created
   * here.
   */
  public void refreshUnreadCount() {
    LoaderManager lm = LoaderManager.getInstance(this);
    if (lm.getLoader(CloakConstants.LOADER_COUNT_RECEIVED) != null) {
      lm.restartLoader(CloakConstants.LOADER_COUNT_RECEIVED, null, this);
    }
    if (lm.getLoader(CloakConstants.LOADER_COUNT_SENT) != null) {
      lm.restartLoader(CloakConstants.LOADER_COUNT_SENT, null, this);
    }
  }

  @ResponseHandler(RefreshLicenseOutput.class)
  public void handleFetchMessages(Intent intent, RefreshLicenseOutput output) {
    Log.d(LogUtil.getTag(), "In main activity, RefreshLicenseResponse");
    // After a license refresh, both badge counts are reloaded.
    refreshUnreadCount();
  }

  @ResponseHandler(SendLicenseReplyOutput.class)
  public void handleSendResponse(Intent intent) {
    Log.d(LogUtil.getTag(), "In handleSendResponse MainActivity. Got response from sending license reply");
    Dialogs.dismissDialogs(this);
    ServiceError status = OperationHelper.getServiceError(intent, null);
    // On success it asks for a sync and refreshes the approvals page. A missing license means the
    // request has expired, and every other error gets the generic dialog.
    if (status.equals(ServiceError.OK)) {
      requestMessageSync();
      Log.d(LogUtil.getTag(), "In handleSendResponse, bf refreshSolicitationFragment");
      pagerAdapter.refreshApprovalFragment();
    } else if (status.equals(LocalError.CLIENT_LICENSE_NOT_FOUND)) {
      BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
        .setTag(CloakConstants.TAG_ERR_DIALOG)
        .setTitle(R.string.error)
        .setText(R.string.key_request_expired)
        .setNeutralButton(android.R.string.ok)
        .show();
    } else {
      showErrorDialog(status);
    }
  }

  private void showErrorDialog(ServiceError status) {
    // The text comes from the error's own message. Clearing the positive and negative buttons
    // leaves OK as the only button.
    BaseDialog.DialogMode.MODE_ALERT.getDialog(this)
      .setTag(CloakConstants.TAG_ERR_DIALOG)
      .setTitle(R.string.error)
      .setText(status.getMessage())
      .setPositiveButton(null)
      .setNeutralButton(android.R.string.ok)
      .setNegativeButton(null)
      .show();
  }


  /**
   * Tab SENT_POS carries the sent badge. A count of 0 or less removes the badge.
   */
  public void setSentUnreadCount(int sentUnread) {
    this.sentUnread = sentUnread;
    // The adapter gets the count too, as well as the tab badge.
    pagerAdapter.setSentUnreadCount(sentUnread);

    TabLayout.Tab sentLayout = tabLayout.getTabAt(MainFragmentPagerAdapter.SENT_POS);
    if (sentUnread > 0) {
      BadgeDrawable sentBadge = sentLayout.getOrCreateBadge();
      sentBadge.setVisible(true);
      sentBadge.setNumber(sentUnread);
    } else {
      sentLayout.removeBadge();
    }
  }

  /**
   * Tab RECEIVED_POS carries the received badge. A count of 0 or less removes the badge.
   */
  public void setReceivedUnreadCount(int receivedUnread) {
    this.receivedUnread = receivedUnread;
    pagerAdapter.setReceivedUnreadCount(receivedUnread);

    TabLayout.Tab receivedLayout = tabLayout.getTabAt(MainFragmentPagerAdapter.RECEIVED_POS);
    if (this.receivedUnread > 0) {
      BadgeDrawable receivedBadge = receivedLayout.getOrCreateBadge();
      receivedBadge.setVisible(true);
      receivedBadge.setNumber(this.receivedUnread);
    } else {
      receivedLayout.removeBadge();
    }
  }

  /**
   * Each choice is matched back by its label text in navigateToAddTask, so both methods must use
   * the same string resources.
   */
  public void showSelectTaskDialog() {
    // create a list of available tasks
    final String[] availableTasks  = new String[] {
      getString(R.string.new_note),
      getString(R.string.new_picture),
      getString(R.string.action_cloak),
      getString(R.string.action_uncloak)};

    TextView titleView = new TextView(this);
    titleView.setText(R.string.select);
    titleView.setPadding(10, 50, 10, 0);
    titleView.setGravity(Gravity.CENTER);
    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.branding_color_blue));
    titleView.setTextSize(20);

    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialogStyle);

    LayoutInflater inflater = getLayoutInflater();
    View convertView = inflater.inflate(R.layout.task_dialog, null);
    builder.setView(convertView);
    builder.setCustomTitle(titleView);

    ListView lv = (ListView) convertView.findViewById(R.id.lv_task);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, availableTasks);
    lv.setAdapter(adapter);

    // The dialog is created before the item listener so the listener can dismiss it after a
    // choice.
    final Dialog dialog = builder.create();
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        String selectedTask = (String) adapterView.getItemAtPosition(position);
        navigateToAddTask(selectedTask);

        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * The label decides the action: a note opens text entry, a picture starts the camera, and cloak
   * or uncloak go to the adapter. A label that matches nothing does nothing.
   */
  private void navigateToAddTask(String selectedTask) {
    if (TextUtil.equal(selectedTask, getString(R.string.new_note))) {
      startActivity(new Intent(this, TextEntryActivity.class));
    } else if (TextUtil.equal(selectedTask, getString(R.string.new_picture))) {
      takePhoto();
    } else if (TextUtil.equal(selectedTask, getString(R.string.action_cloak))) {
      pagerAdapter.actionCloak();
    } else if (TextUtil.equal(selectedTask, getString(R.string.action_uncloak))) {
      pagerAdapter.actionUncloak();
    }
  }

  @ResponseHandler(ListCloakFilesOutput.class)
  public void onListCloakFilesComplete(Intent intent,
                                       ListCloakFilesOutput output) {
    Log.d(LogUtil.getTag(), "Has response from list cloak files in MainActivity: " + output.toString());
    // Forwards the file-list result to the adapter, which updates its pages.
    pagerAdapter.onListCloakFilesComplete(intent, output);
  }

  @ResponseHandler(RefreshLicenseOutput.class)
  public void onRefreshLicenseComplete(Intent intent,
                                       RefreshLicenseOutput output) {
    Log.d(LogUtil.getTag(), "Has response from refresh license: " + output.toString());
    // Forwards the license-refresh result to the adapter.
    pagerAdapter.onRefreshLicenseComplete(intent, output);
  }

  @ResponseHandler(RefreshChatOutput.class)
  public void onRefreshChatComplete(Intent intent,
                                       RefreshChatOutput output) {
    Log.d(LogUtil.getTag(), "Has response from refresh chat in MainActivity: " + output.toString());
    // Forwards the chat-refresh result to the adapter.
    pagerAdapter.onRefreshChatComplete(intent, output);
  }

  public void handleStoragePermission(int jobType) {
    // Permission is asked for only when both READ and WRITE are missing. With either one granted,
    // the work starts at once.
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          Toast.makeText(this, R.string.external_storage_access, Toast.LENGTH_LONG).show();
        }
      }
      // jobType is the request code, so onRequestPermissionsResult knows which job to resume.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, jobType);
    } else {
      startCloakFileWork();
    }
  }

  public void startCloakWebMain() {
    // Started for a result so onActivityResult can report a failed web cloak.
    startActivityForResult(new Intent(this, CloakWebActivity.class), CloakConstants.REQ_CLOAK_WEB);
  }

  private void alertCloakWebFailed(String exMsg) {
    String msgPrepend = getContext().getString(R.string.dialog_failed_cloak_web);
    String msg = msgPrepend;
    if (!TextUtil.isEmpty(exMsg)) {
      // A non-empty detail goes on a new line after the base message. The call from
      // onActivityResult passes null and shows only the base text.
      msg = msgPrepend + System.lineSeparator() + exMsg;
    }
    BaseDialog.alert(this)
      .setTitle(R.string.err_dialog_title_cloak_web)
      .setText(msg)
      .setNeutralButton(R.string.ok)
      .show();
  }

  /**
   * The sign-in that autoLogin starts ends here: its progress dialog closes, and checkSession has
   * already told the user whose session ran out.
   */
  @ResponseHandler(GetAuthTokenResponse.class)
  public void handleAutoLogin(Intent intent, GetAuthTokenResponse output) {
    Log.d(LogUtil.getTag(), "In handleAutoLogin MainActivity");
    loginHelper.dismissSignInDialog();
  }

  @ResponseHandler(LoadUserProfileAndAccountConfigsOutput.class)
  public void handleGetUserProfileAndAccountConfigs(Intent intent, LoadUserProfileAndAccountConfigsOutput output) {
    Log.d(LogUtil.getTag(), "In handleGetUserProfileAndAccountConfigs MainActivity");
    // On success it only logs the stored profile's keystore value.
    if (output.successful.get().booleanValue()) {
      UserProfileInfo retrievedUpInfo = SettingsManager.getUserProfile(this.getContext());
      Log.d(LogUtil.getTag(), "UserProfileInfo loaded");
      Log.d(LogUtil.getTag(), "UserProfileInfo getKeyStore: " + retrievedUpInfo.keystore.get());
    }
  }
  
  @ResponseHandler(RegisterCloakCertOutput.class)
  public void handleRegisterCloakCert(Intent intent, RegisterCloakCertOutput output) {
    Log.d(LogUtil.getTag(), "in handleRegisterCloakCert in MainActivity");
    Dialogs.dismissDialogs(this);
    ServiceError status = OperationHelper.getServiceError(intent, null);
    // Success with a user-managed key shows the export reminder, and a failure shows the
    // registration alert. Success without a user-managed key shows nothing.
    if (status == ServiceError.OK && output.isKeyUserManaged.get() != null && output.isKeyUserManaged.get().booleanValue()) {
      String msg = getString(R.string.export_key_reminder);
      BaseDialog.alert(this)
        .setTag(TAG_EXPORT_KEY)
        .setTitle(R.string.export_key)
        .setText(msg)
        .setPositiveButton(null)
        .setNeutralButton(android.R.string.ok)
        .setNegativeButton(null)
        .show();
    } else if (status != ServiceError.OK) {
      String msg = getString(R.string.err_reg_cert);
      BaseDialog.alert(this)
        .setTag(TAG_REG_CERT_FAILED)
        .setTitle(R.string.alert)
        .setText(msg)
        .setPositiveButton(null)
        .setNeutralButton(android.R.string.ok)
        .setNegativeButton(null)
        .show();
    }
  }

  @ResponseHandler(CSREnrollmentCloakCertOutput.class)
  public void handleCSREnrollmentCloakCert(Intent intent, CSREnrollmentCloakCertOutput output) {
    Log.d(LogUtil.getTag(), "in handleCSREnrollmentCloakCert in MainActivity");
    Dialogs.dismissDialogs(this);
    ServiceError status = OperationHelper.getServiceError(intent, null);
    // The CSR message shows only on success with a certificate id.
    if (status == ServiceError.OK && output.certId.get() != null) {
      String csrMessage = getString(R.string.csr_message);
      boolean isKeyUserManaged = false;
      if (output.isKeyUserManaged.get() != null) {
        isKeyUserManaged = output.isKeyUserManaged.get().booleanValue();
      }
      BaseDialog.alert(this)
        .setTag(TAG_CSR_MESSAGE)
        .setTitle(R.string.csr_title)
        .setText(csrMessage)
        .setPositiveButton(null)
        .setNeutralButton(android.R.string.ok)
        .setNegativeButton(null)
        .show();
    }
  }

  public void periodicSolicitationRefresh() {
    final Integer periodic_refresh_sol = SettingsManager.getPeriodicRefreshSol(this.getContext());
    Log.d(LogUtil.getTag(), "In periodicSolicitationRefresh setting_periodic_refresh_sol " + periodic_refresh_sol);
    // The setting is in seconds, and 0 or less disables refresh. For example, 30 runs now and then
    // every 30000 ms, since the runnable posts itself again each time.
    if (periodic_refresh_sol > 0) {
      periodicRefreshHandler = new Handler();
      runnableCode = new Runnable() {
        @Override
        public void run() {
          Log.d(LogUtil.getTag(), "periodicSolicitationRefresh started");
          pagerAdapter.refreshApprovalFragment();
          pagerAdapter.refreshSolicitationFragment();
          periodicRefreshHandler.postDelayed(this, periodic_refresh_sol * 1000);
        }
      };
      periodicRefreshHandler.post(runnableCode);
    }
  }

  public void stopPeriodicSolicitationRefresh() {
    final Integer setting_periodic_refresh_sol = SettingsManager.getPeriodicRefreshSol(this.getContext());
    Log.d(LogUtil.getTag(), "In stopPeriodicSolicitationRefresh setting_periodic_refresh_sol periodic_refresh_sol");
    // Reads the setting again and removes the callbacks only while it is above 0. The stored
    // handler and runnable from the last start are what get cleared.
    if (setting_periodic_refresh_sol > 0) {
      if (periodicRefreshHandler != null && runnableCode != null) {
        Log.d(LogUtil.getTag(), "periodicSolicitationRefresh stopped");
        periodicRefreshHandler.removeCallbacks(runnableCode);
      }
    }
  }

  @SuppressWarnings("deprecation")
  public void checkUserManagedCloakCert() {
    UserProfileInfo retrievedUpInfo = SettingsManager.getUserProfile(this.getContext());
    String keyStore = retrievedUpInfo.keystore.get();
    String email = retrievedUpInfo.email.get();
    Log.d(LogUtil.getTag(), "checkUserManagedCloakCert retrievedUpInfo keystore: " + keyStore);
    Log.d(LogUtil.getTag(), "checkUserManagedCloakCert retrievedUpInfo email: " + email);
    // Checked only for the USER keystore. A missing local certificate, or one holding only a
    // public key, shows the import reminder.
    if (KeystoreType.USER.toString().equals(keyStore)) {
      try {
        CloakCertInfo personalCloakCert = ClkCertHelper.getLocalCloakCert(this.getContext(), email, null, false, false);
        Log.d(LogUtil.getTag(), "checkUserManagedCloakCert cloakCert: " + personalCloakCert);
        if (personalCloakCert == null || personalCloakCert.publicKeyOnly.get()) {
          String msg = getString(R.string.import_key_reminder);
          BaseDialog.alert(this)
            .setTag(TAG_IMPORT_KEY)
            .setTitle(R.string.export_key)
            .setText(msg)
            .setPositiveButton(null)
            .setNeutralButton(android.R.string.ok)
            .setNegativeButton(null)
            .show();
        }
      } catch (ServiceException ex) {
        String msg = getString(R.string.error_get_cloak_cert);
        // An expired certificate gets its own message; every other service error shows the general
        // one.
        if (ex.getServiceError() == ServiceError.CERTIFICATE_EXPIRED) {
          msg = getString(R.string.expired_cloak_cert);
        }
        BaseDialog.alert(this)
          .setTag(TAG_GET_CLOAK_CERT_ERROR)
          .setTitle(R.string.error)
          .setText(msg)
          .setPositiveButton(null)
          .setNeutralButton(android.R.string.ok)
          .setNegativeButton(null)
          .show();
      }
    }
  }

  @ResponseHandler(AddRecipientsOutput.class)
  public void handleAddRecipientResponse(Intent intent, AddRecipientsOutput output) {
    Log.d(LogUtil.getTag(), "In MainActivity handleAddRecipientResponse");
    ServiceError status = OperationHelper.getServiceError(intent, null);
    List<String> errRecipients = output.errorUsers.get();

    // Success still reports recipients that failed. A recipient-certificate error lists them, and
    // other errors use the plain alert.
    if (status.equals(ServiceError.OK)) {
      ClkManager.handleErrRecipients(this, errRecipients);
    } else if (status.equals(ServiceError.GET_RECIPIENT_CERT_ERROR)) {
      Dialogs.alert(this, status, StatusMessageHelper.listToSring(errRecipients));
    } else {
      Dialogs.alert(this, status);
    }
  }

  @ResponseHandler(UploadFileOutput.class)
  public void handleClkFileUploadResponse(Intent intent, UploadFileOutput output) {
    Log.d(LogUtil.getTag(), "In MainActivity handleClkFileUploadResponse");
    Dialogs.dismissDialogs(this);
    ServiceError status = OperationHelper.getServiceError(intent, null);
    // Stored before the status check, so a failed upload overwrites the previous id as well.
    sharedFileId = output.fileId.get();

    if (status.equals(ServiceError.OK)) {
      Log.d(LogUtil.getTag(), "In MainActivity handleClkFileUploadResponse sharedFileId: " + sharedFileId);

      Uri clkUri = Uri.parse(output.uri.get());
      FileHelper.removeTempFile(getContext(), clkUri);

      sharedFileName = FileUtil.getFileNameFromUri(clkUri);

      // handleGetFileStreamCodeResponse later reads sharedFileId and sharedFileName to build the
      // link.
      FileApiHelper.generateSharedLink(this, sharedFileId);

    } else {
      Dialogs.alert(this, status);
    }
  }

  @ResponseHandler(GetFileStreamCodeResponse.class)
  public void handleGetFileStreamCodeResponse(Intent intent, GetFileStreamCodeResponse output) {
    Log.d(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse");
    Dialogs.dismissDialogs(this);
    ServiceError status = OperationHelper.getServiceError(intent, null);

    if (status.equals(ServiceError.OK)) {
      String fileStreamCode = output.streamCode.get();

      Log.d(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse Stream code is " + fileStreamCode);

      if (!TextUtil.isEmpty(sharedFileId) && !TextUtil.isEmpty(sharedFileName)) {
        // The link is built from the stored id and name plus the new stream code. Both stored
        // fields must be non-empty; otherwise a failure toast is shown.
        String sharedLink = FileApiHelper.getStreamFilePath(getContext(), sharedFileId, fileStreamCode, sharedFileName, false);

        Log.w(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse sharedLink " + sharedLink);

        String uname = UserCredential.current(getContext()).user.get();
        String cloakFilePath = FileUtil.getFilePathInCloakDir(getContext(), sharedFileName);
        // The file's record is found by its path in the Cloak folder and gets the file id and
        // link. The link is copied to the clipboard even when no record matches.
        Optional<CloakFile> cloakFileOpt = CloakFiles.find(getContext(), uname, cloakFilePath);

        if (cloakFileOpt.isPresent()) {
          CloakFile cloakFile = cloakFileOpt.get();

          cloakFile.fileId.set(sharedFileId);
          cloakFile.sharedLink.set(sharedLink);

          if (!QueryHelper.save(getContext(), cloakFile)) {
            Log.w(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse, failed to save cloak file entity");
          } else {
            Log.d(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse, cloak file entity saved: " + JsonUtil.toJsonString(cloakFile));
          }
        }
        // Clipboard copy of shared link
        Log.d(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse, bf copySharedLinkToClipBoard");
        MarketingUtil.copySharedLinkToClipBoard(this, sharedLink);

      } else {
        Log.w(LogUtil.getTag(), "In MainActivity handleGetFileStreamCodeResponse sharedFileId is empty");
        Dialogs.showToast(MainActivity.this, R.string.create_shared_link_failed);
      }
    } else {
      Dialogs.alert(this, status);
    }
  }

  @ResponseHandler(ProcessCACertOutput.class)
  public void handleProcessCACert(Intent intent, ProcessCACertOutput output) {
    Log.d(LogUtil.getTag(), "in handleProcessCACert in MainActivity");
    ServiceError status = OperationHelper.getServiceError(intent, null);
    // Only logs on success; any other status is ignored.
    if (status == ServiceError.OK) {
      Log.d(LogUtil.getTag(), "In MainActivity handleProcessCACert, OK");
    }
  }

}
