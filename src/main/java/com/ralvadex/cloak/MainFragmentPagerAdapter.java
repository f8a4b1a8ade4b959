/*
 * Backs a four-page tab pager by lazily creating each page fragment in getItem and keeping it in a
 * weak-reference slot indexed by page position. The refresh, data and action methods look up those
 * same slots and forward calls to whichever fragment is still alive. The three @ResponseHandler
 * methods pass each service result to every live fragment of the matching type. Unread counts for
 * the sent and received tabs arrive through MessageHelper's listener callback or the setters, and
 * are only read when getPageTitle builds a tab title.
 */
package com.ralvadex.cloak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralvadex.cloak.chat.ChatMainFragment;
import com.ralvadex.cloak.ui.FileFragment;
import com.ralvadex.cloak.ui.IncomingSolicitationFragment;
import com.ralvadex.cloak.ui.OutgoingSolicitationFragment;
import com.ralvadex.cloak.ui.SolicitationFragment;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.ListCloakFilesOutput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.ui.DataHandler;
import com.ralvadex.ui.Refreshable;
import com.ralvadex.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter implements
    MessageHelper.MessageUpdateListener {
  /**
   * Bounds every position check and sizes the slot list, so the four position constants below must
   * stay in the range 0 to PAGE_COUNT - 1.
   */
  private final int PAGE_COUNT = 4;
  public static final int FILE_LIST_POS = 0;
  public static final int SENT_POS = 1;
  public static final int RECEIVED_POS = 2;
  public static final int CHAT_MAIN = 3;

  /**
   * Tab icons, indexed by the position constants and filled in the constructor.
   */
  public final int[] imageResId = new int[4];

  public final String[] tabTitle = new String[4];
  /**
   * Weak references keep the adapter from holding fragments alive; a slot that reads null means
   * the page was never created or has been collected, and most callers then do nothing.
   */
  private final List<WeakReference<Fragment>> fragments;
  /**
   * Used for string lookup and as the context for the license refresh started in
   * refreshApprovalFragment.
   */
  private Activity context;

  private int sentUnread = 0;
  private int receivedUnread = 0;

  public MainFragmentPagerAdapter(FragmentManager fm, Activity a) {
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    fragments = new ArrayList<>(PAGE_COUNT);
    this.context = a;
    imageResId[0] = R.drawable.file;
    imageResId[1] = R.drawable.out_feed;
    imageResId[2] = R.drawable.in_feed;
    imageResId[3] = R.drawable.chat;
    tabTitle[0] = a.getString(R.string.title_file).toUpperCase(Locale.getDefault());
    tabTitle[1] = a.getString(R.string.title_requests).toUpperCase(Locale.getDefault());
    tabTitle[2] = a.getString(R.string.title_approvals).toUpperCase(Locale.getDefault());
    tabTitle[3] = a.getString(R.string.title_chat).toUpperCase(Locale.getDefault());

    // The list must be pre-filled because an ArrayList created with a capacity still has size 0,
    // and get or set by position would otherwise throw IndexOutOfBoundsException.
    for (int i = 0; i < PAGE_COUNT; i++) {
      fragments.add(new WeakReference<Fragment>(null));
    }
  }

  @Override
  public Fragment getItem(int position) {
    if (position < 0 || position >= PAGE_COUNT) {
      return null;
    }
    // Reuses a live fragment, so repeated calls for the same position return the same instance
    // until it is collected.
    Fragment f = fragments.get(position).get();
    if (f != null) {
      return f;
    }
    switch (position) {
      case FILE_LIST_POS:
        f = FileFragment.newInstance();
        break;
      case SENT_POS:
        f = OutgoingSolicitationFragment.newInstance();
        break;
      case RECEIVED_POS:
        f = IncomingSolicitationFragment.newInstance();
        break;
      case CHAT_MAIN:
        f = ChatMainFragment.newInstance();
        break;
      default:
        break;
    }
    // Replaces the empty or cleared reference, so later lookups by position find this fragment.
    fragments.set(position, new WeakReference<>(f));
    return f;
  }

  /**
   * Out-of-range positions and empty slots do nothing; the instanceof checks run in order, so a
   * fragment that is also Refreshable gets initiateRefresh rather than refresh.
   */
  public void refresh(int position) {
    if (position < 0 || position >= PAGE_COUNT) {
      return;
    }

    Fragment f = fragments.get(position).get();
    if (f != null && f instanceof FileFragment) {
      Log.d(LogUtil.getTag(), "In refresh bf FileFragment initialRefresh");
      ((FileFragment) f).initiateRefresh();
    } else if (f != null && f instanceof SolicitationFragment) {
      Log.d(LogUtil.getTag(), "In refresh bf SolicitationFragment initialRefresh");
      ((SolicitationFragment) f).initiateRefresh();
    } else if (f != null && f instanceof ChatMainFragment) {
      Log.d(LogUtil.getTag(), "In refresh bf ChatMainFragment initialRefresh");
      ((ChatMainFragment) f).initiateRefresh();
    } else if (f != null && f instanceof Refreshable) {
      ((Refreshable) f).refresh();
    }
  }

  public void refreshFileFragment() {
    Log.d(LogUtil.getTag(), "In refreshFileFragment");
    Fragment f = fragments.get(FILE_LIST_POS).get();
    Log.d(LogUtil.getTag(), "f: " + (f != null ? f.getClass() : null));
    if (f != null && f instanceof FileFragment) {
      Log.d(LogUtil.getTag(), "In refreshFileFragment bf FileFragment initialRefresh");
      ((FileFragment) f).initiateRefresh();
    }
  }

  public void refreshSolicitationFragment() {
    Log.d(LogUtil.getTag(), "In refreshSolicitationFragment");
    Fragment f = fragments.get(SENT_POS).get();
    if (f != null && f instanceof OutgoingSolicitationFragment) {
      Log.d(LogUtil.getTag(), "In refreshSolicitationFragment bf OutgoingSolicitationFragment initialRefresh");
      ((OutgoingSolicitationFragment) f).initiateRefresh();
    }
  }

  public void refreshApprovalFragment() {
    Log.d(LogUtil.getTag(), "In refreshApprovalFragment");
    Fragment f = fragments.get(RECEIVED_POS).get();
    Log.d(LogUtil.getTag(), "In refreshApprovalFragment f " + f);
    // When the approvals page has no live fragment, a forced license refresh is still started so
    // the data is fetched; its result reaches onRefreshLicenseComplete, which finds no
    // solicitation fragment to update.
    if (f == null) {
      Log.i(LogUtil.getTag(), "In refreshApprovalFragment refresh license");
      RefreshLicenseInput input = new RefreshLicenseInput();
      // Forced, skipping solicitations and querying only replies.
      input.forced.set(true);
      input.queryLicenseSolicitations.set(false);
      input.queryLicenseReplies.set(true);

      BaseOperations.REFRESH_LICENSE.start(this.context, input);
    }

    if (f != null && f instanceof IncomingSolicitationFragment) {
      Log.d(LogUtil.getTag(), "In refreshApprovalFragment bf IncomingSolicitationFragment initialRefresh");
      ((IncomingSolicitationFragment) f).initiateRefresh();
    }
  }

  public void refreshChatMainFragment() {
    Log.d(LogUtil.getTag(), "In refreshChatFragment");
    Fragment f = fragments.get(CHAT_MAIN).get();
    Log.d(LogUtil.getTag(), "f: " + (f != null ? f.getClass() : null));
    if (f != null && f instanceof ChatMainFragment) {
      Log.d(LogUtil.getTag(), "In refreshFileFragment bf ChatMainFragment initialRefresh");
      ((ChatMainFragment) f).initiateRefresh();
    }
  }

  /**
   * Hands the Uri to the page at pos only if it implements DataHandler; otherwise the data is
   * dropped.
   */
  public void onDataReceived(int pos, Uri data) {
    if (pos < 0 || pos >= PAGE_COUNT) {
      return;
    }
    Fragment f = fragments.get(pos).get();
    if (f != null && f instanceof DataHandler) {
      ((DataHandler) f).onDataReceived(data);
    }
  }

  @Override
  public int getCount() {
    return PAGE_COUNT;
  }

  /**
   * Titles are two spaces plus an unread count on the sent and received tabs when it is positive;
   * for example, receivedUnread 3 gives "  3" and 0 gives "  ". tabTitle is not used here.
   */
  @Override
  public CharSequence getPageTitle(int position) {
    String pad = "  ";
    switch (position) {
      case SENT_POS:
        return sentUnread > 0 ? (pad + sentUnread) : pad;
      case RECEIVED_POS:
        return receivedUnread > 0 ? (pad + receivedUnread) : pad;
      default:
        return pad;
    }
  }

  /**
   * Only stores the counts, in the order received then sent; nothing here redraws the tabs, so new
   * text appears on the next getPageTitle call.
   */
  @Override
  public void onNewMessageReceived(int received, int sent) {
    sentUnread = sent;
    receivedUnread = received;
  }

  public void setSentUnreadCount(int sentUnread) {
    this.sentUnread = sentUnread;
  }

  public void setReceivedUnreadCount(int receivedUnread) {
    this.receivedUnread = receivedUnread;
  }

  /**
   * Scans every slot and passes the result to each live FileFragment; empty slots are only logged.
   */
  @ResponseHandler(ListCloakFilesOutput.class)
  public void onListCloakFilesComplete(Intent i, ListCloakFilesOutput r) {
    String TAG = LogUtil.getTag();
    Log.d(TAG, "list cloak files done: " + r.successful);
    for (int j = 0; j < fragments.size(); j++) {
      Fragment f = fragments.get(j).get();

      if (f == null) {
        Log.d(TAG, "Found empty fragment at index: " + j);
      } else if (f instanceof FileFragment) {
        Log.d(TAG, "Found file list fragment at index: " + j);
        ((FileFragment)f).onRefreshComplete(i, r);
      }
    }
  }

    /**
     * Same scan as above, delivering the license result to any live SolicitationFragment.
     */
    @ResponseHandler(RefreshLicenseOutput.class)
    public void onRefreshLicenseComplete(Intent i, RefreshLicenseOutput r) {
    String TAG = LogUtil.getTag();
    Log.d(TAG, "In MainFragmentPagerAdapter, RefreshLicenseResponse");
    Log.d(TAG, "refresh license done: " + r.successful);
    for (int j = 0; j < fragments.size(); j++) {
      Fragment f = fragments.get(j).get();

      if (f == null) {
        Log.d(TAG, "Found empty fragment at index: " + j);
      } else if (f instanceof SolicitationFragment) {
        Log.d(TAG, "Found solicitation fragment at index: " + j);
        ((SolicitationFragment)f).onRefreshComplete(i, r);
      }
    }
  }

  /**
   * Same scan again, delivering the chat result to any live ChatMainFragment.
   */
  @ResponseHandler(RefreshChatOutput.class)
  public void onRefreshChatComplete(Intent i, RefreshChatOutput r) {
    String TAG = LogUtil.getTag();
    Log.d(TAG, "Has response from refresh chat in MainFragmentPagerAdapter: " + r.toString());
    Log.d(TAG, "Refresh chat done: " + r.successful);
    for (int j = 0; j < fragments.size(); j++) {
      Fragment f = fragments.get(j).get();

      if (f == null) {
        Log.d(TAG, "Found empty fragment at index: " + j);
      } else if (f instanceof ChatMainFragment) {
        Log.d(TAG, "Found chat main fragment at index: " + j);
        ((ChatMainFragment)f).onRefreshComplete(i, r);
      }
    }
  }

  /**
   * If the file page is not alive, the action runs on a newly created FileFragment that is not
   * stored in the slot.
   */
  public void actionCloak() {
    Fragment f = fragments.get(FILE_LIST_POS).get();
    if (f instanceof FileFragment) {
      ((FileFragment) f).actionCloak();
    } else {
      ((FileFragment) FileFragment.newInstance()).actionCloak();
    }
  }

  /**
   * Same fallback as actionCloak, for the uncloak action.
   */
  public void actionUncloak() {
    Fragment f = fragments.get(FILE_LIST_POS).get();
    if (f instanceof FileFragment) {
      ((FileFragment) f).actionUncloak();
    } else {
      ((FileFragment) FileFragment.newInstance()).actionUncloak();
    }
  }
}
