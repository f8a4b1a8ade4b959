/*
 * Holds promotional web addresses and maps each URLType to one of them. It offers an address to
 * the user either by copying it to the clipboard with a toast or alert, or by sharing it through
 * the Facebook share dialog. Every copy and share path resolves its address through getUrlString,
 * and the overloads without a type use the default site address.
 */
package com.ralvadex.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ralvadex.common.R;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.Dialogs;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class MarketingUtil {

	public final static String FDS_URL = "https://site.vendor.example";
	public final static String RALVADEX_URL = "https://www.vendor.example";
	public final static String DOWNLOAD_URL = "https://site.vendor.example/index.html#download";
	public final static String ENCRYPT_URL = "https://site.vendor.example/";
	public final static String DOWNLOAD_ENCRYPT_URL = "https://site.vendor.example/index.html#download";
	public final static String DOWNLOAD_VAULT_URL = "https://site.vendor.example/vault.html#download";
	public final static String VAULT_URL = "https://site.vendor.example/vault.html";
	public final static String FACEBOOK_PAGE_URL = "https://www.facebook.com/vendorpage/";

	public static enum URLType {
		RALVADEX,
		FDS,
		ENCRYPT,
		VAULT,
		CHAT,
		DOWNLOAD,
		DOWNLOAD_ENCRYPT,
		DOWNLOAD_VAULT,
		DOWNLOAD_CHAT,
		FACEBOOK_PAGE
	}

	/**
	 * CHAT, DOWNLOAD_CHAT and a null type all fall through to the default site address, and
	 * DOWNLOAD_ENCRYPT resolves to DOWNLOAD_URL.
	 */
	private static String getUrlString(URLType urlType) {
		if (urlType == URLType.RALVADEX) {
			return RALVADEX_URL;
		}
		if (urlType == URLType.FDS) {
			return FDS_URL;
		}
		if (urlType == URLType.ENCRYPT) {
			return ENCRYPT_URL;
		}
		if (urlType == URLType.VAULT) {
			return VAULT_URL;
		}
		if (urlType == URLType.DOWNLOAD || urlType == URLType.DOWNLOAD_ENCRYPT) {
			return DOWNLOAD_URL;
		}
		if (urlType == URLType.DOWNLOAD_VAULT) {
			return DOWNLOAD_VAULT_URL;
		}
		if (urlType == URLType.FACEBOOK_PAGE) {
			return FACEBOOK_PAGE_URL;
		}
		return RALVADEX_URL;
	}

	public static void copyWebsiteToClipBoard(final FragmentActivity act) {
		copyWebsiteToClipBoard(act, URLType.RALVADEX);
	}

	public static void copyWebsiteToClipBoard(final FragmentActivity act, URLType urlType) {
		String url = getUrlString(urlType);
		copyToClipBoard(act, url);
		Dialogs.showToast(act, R.string.ralvadex_url_copied);
	}

	/**
	 * Copies the given link rather than a mapped address. It then shows an alert tagged
	 * TAG_SHARED_LINK whose message embeds that link.
	 */
	public static void copySharedLinkToClipBoard(final FragmentActivity act, final String url) {
		copyToClipBoard(act, url);
		BaseDialog.alert(act).setTag(Constants.TAG_SHARED_LINK).setTitle(R.string.title_shared_link_created)
				.setText(act.getString(R.string.shared_link_created_msg, url)).show();
	}

	/**
	 * The clip label is taken from the site-name string resource, and the clip holds the address
	 * as plain text.
	 */
	private static void copyToClipBoard(final FragmentActivity act, final String url) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(act.getString(R.string.ralvadex_site), url);
			clipboard.setPrimaryClip(clip);
		} else {
			ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(act.getString(R.string.ralvadex_site), url);
			clipboard.setPrimaryClip(clip);
		}
	}

	public static void shareWebsiteToFacebook(Activity act) {
		shareWebsiteToFacebook(act, URLType.RALVADEX);
	}

	/**
	 * Title and description come from string resources; only the link changes with the type.
	 */
	public static ShareLinkContent getFacebookShareContent(Activity act, URLType urlType) {
		String url = getUrlString(urlType);
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle(act.getString(R.string.ralvadex_title_shared_to_facebook))
				.setContentDescription(act.getString(R.string.ralvadex_desc_shared_to_facebook))
				.setContentUrl(Uri.parse(url)).build();
		return content;
	}

	/**
	 * If ShareDialog.canShow reports that link content cannot be shown, nothing appears and the
	 * caller is not told.
	 */
	public static void shareWebsiteToFacebook(Activity act, URLType urlType) {
		Log.d(LogUtil.getTag(), "sharing to facebook");
		ShareDialog dialog = new ShareDialog(act);
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			dialog.show(getFacebookShareContent(act, urlType), ShareDialog.Mode.AUTOMATIC);
		}
	}

}
