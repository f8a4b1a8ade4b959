/*
 * Static helpers that show toasts, add and remove dialog fragments, and build standard alert
 * dialogs for an activity. Fragment changes go through the activity's support FragmentManager and
 * are committed with commitAllowingStateLoss, so they do not throw after the activity has saved
 * its state. Any other exception is logged rather than passed to the caller. Alerts use
 * BaseDialog's fluent builder with a fixed tag and title for each kind, and that tag can later be
 * given to dismissDialog.
 */
package com.ralvadex.ui.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvadex.common.R;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;

import java.util.List;

public class Dialogs {

	public static void showToast(Activity context, int msgResId){
		showToast(context, context.getString(msgResId));
	}

	public static void showToast(Activity context, int msgResId, Object... args){
		showToast(context, context.getString(msgResId, args));
	}

	/**
	 * Null or empty messages are ignored; others show as a long toast centred on screen.
	 */
	public static void showToast(Activity context, String msg){
		if(TextUtils.isEmpty(msg)){
			return;
		}
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Uses the dialog's own tag and multiple-instance setting, and returns the same dialog so the
	 * call can be chained.
	 */
	public static BaseDialog show(FragmentActivity ctx, BaseDialog dialog){
		show(ctx, dialog, dialog.getDialogTag(), dialog.isMultipleAllowed());
		return dialog;
	}

	public static void show(FragmentActivity ctx, Fragment dialog, String tag){
		show(ctx, dialog, tag, true);
	}

	/**
	 * With allowMultiple false, an existing fragment under the same tag makes this a no-op; with
	 * true, another fragment is added under that tag.
	 */
	public static void show(FragmentActivity ctx, Fragment dialog, String tag, boolean allowMultiple){
		Log.d(LogUtil.getTag(), "Showing fragment of tag: " + tag);
		try {
			FragmentManager fragmentManager = ctx.getSupportFragmentManager();
			Fragment currFragment = ctx.getSupportFragmentManager().findFragmentByTag(tag);
			if(currFragment != null && !allowMultiple){
				Log.i(LogUtil.getTag(), "Skipping fragment already with tag " + tag);
				return;
			}

			fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();

		} catch(Exception e){
			Log.w(LogUtil.getTag(), "Unable to show fragment.", e);
		}
	}

	public static void dismissDialogs(BaseActivity ctx){
		dismissDialog(ctx, null);
	}

	/**
	 * A null or empty tag removes every DialogFragment the activity lists, in one transaction, and
	 * only logs other fragments. A non-empty tag removes just the fragment found under that tag,
	 * whatever its type.
	 */
	public static void dismissDialog(BaseActivity ctx, String tag){
		try {
			FragmentManager fragmentManager = ctx.getSupportFragmentManager();
			if (TextUtil.isEmpty(tag)) {
				Log.d(LogUtil.getTag(), "dismissing all dialog fragments.");
				int cnt = 0;
				List<Fragment> fragments = ctx.getAllFragments();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				for (Fragment f : fragments) {
					if (f instanceof DialogFragment) {
						Log.d(LogUtil.getTag(), "Removing base dialog: " + f.getTag());
						cnt += 1;
						transaction.remove(f);
					} else {
						Log.d(LogUtil.getTag(), "Found non-dialog fragment: " + f.getClass() + ", tag=" + f.getTag());
					}
				}
				// Committed even when no dialog was found, which gives an empty transaction.
				transaction.commitAllowingStateLoss();

				Log.d(LogUtil.getTag(), "Removed " + cnt + " dialogs.");

			} else {
				Log.d(LogUtil.getTag(), "dismissing dialog of tag: " + tag);
				Fragment dialog = fragmentManager.findFragmentByTag(tag);
				if(dialog != null){
					fragmentManager.beginTransaction().remove(dialog).commitAllowingStateLoss();
					Log.d(LogUtil.getTag(), "Found and removed dialog: " + tag);
				} else {
					Log.d(LogUtil.getTag(), "Unable to find dialog with tag: " + tag);
				}
			}
		} catch(Exception e){
			Log.w(LogUtil.getTag(), "Unable to dismiss dialog.", e);
		}
	}

	/**
	 * The message text comes from StatusMessageHelper for the given error and format args. Null is
	 * passed to the positive and negative button setters, and the neutral button is set to OK.
	 */
	public static void alert(FragmentActivity ctx, ServiceError status, Object... formatArgs){
		String message = StatusMessageHelper.getMessage(ctx, status, formatArgs);
		BaseDialog.alert(ctx)
				.setTag(Constants.TAG_ERROR)
				.setTitle(R.string.error)
				.setText(message)
				.setPositiveButton(null)
				.setNeutralButton(android.R.string.ok)
				.setNegativeButton(null)
				.show();
	}

	public static void alert(FragmentActivity ctx, String msg){
		BaseDialog.alert(ctx)
				.setTag(Constants.TAG_ALERT)
				.setTitle(R.string.alert)
				.setText(msg)
				.setPositiveButton(null)
				.setNeutralButton(android.R.string.ok)
				.setNegativeButton(null)
				.show();
	}
}
