package com.ralvadex.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ralvadex.common.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Bitmap helpers, and avatars: an avatar is a Base64 string of the image file's bytes. The
 * instance (one per app, see MainApplication) keeps the decoded avatars in a small memory cache
 * keyed by getAvatarCacheId.
 */
public class ImageUtil {
	/**
	 * Avatars are encoded and decoded at this size (in dp) at most.
	 */
	private static final int AVATAR_DP = 96;
	/**
	 * Number of decoded avatars kept.
	 */
	private static final int AVATAR_CACHE_ENTRIES = 64;
	/**
	 * Larger pictures are sampled down to fit this many pixels each way before they are shown.
	 */
	private static final int MAX_DISPLAY_PX = 2048;
	private static final int JPEG_QUALITY = 85;

	private final LruCache<String, Bitmap> avatarCache = new LruCache<>(AVATAR_CACHE_ENTRIES);

	/**
	 * An input stream whose skip() keeps going until it has skipped all it was asked to, or the
	 * stream ends; BitmapFactory can misread streams that skip short.
	 */
	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(String path) throws FileNotFoundException {
			super(new FileInputStream(path));
		}

		public FlushedInputStream(byte[] data) {
			super(new ByteArrayInputStream(data));
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n) {
				long bytes = in.skip(n - skipped);
				if (bytes == 0) {
					if (read() < 0)
						break;
					bytes = 1;
				}
				skipped += bytes;
			}
			return skipped;
		}
	}

	/* ============================================================< BITMAPS > */

	/**
	 * dp to pixels for the screen's density, rounded.
	 */
	public static int convertDpToPixel(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isImage(String mime) {
		return mime != null && mime.toLowerCase(Locale.US).startsWith("image/");
	}

	/**
	 * Decodes the picture at uri, sampled down by a power of two while it stays at least
	 * reqWidth x reqHeight. Null when it cannot be read or decoded.
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return decodeSampled(StreamUtil.readAsBytes(in), reqWidth, reqHeight);
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Unable to decode image " + uri, e);
			return null;
		} finally {
			ResourceUtil.tryClose(in);
		}
	}

	/**
	 * The picture, scaled to fit width x height, as JPEG bytes (PNG when it has transparency).
	 * Null when mime is not an image type or the data does not decode. The stream is read to its
	 * end but not closed.
	 */
	public static byte[] getThumbnail(InputStream in, String mime, int width, int height) throws IOException {
		if (!isImage(mime) || in == null)
			return null;
		Bitmap bitmap = fitWithin(decodeSampled(StreamUtil.readAsBytes(in), width, height), width, height);
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		compress(bitmap, out);
		return out.toByteArray();
	}

	/**
	 * Writes the picture read from in, scaled to fit width x height, to out (JPEG, or PNG when it
	 * has transparency). Both streams are closed. False when the input is not a picture or
	 * anything fails.
	 */
	public static boolean scale(InputStream in, OutputStream out, int width, int height) {
		try {
			Bitmap bitmap = fitWithin(decodeSampled(StreamUtil.readAsBytes(in), width, height), width, height);
			if (bitmap == null)
				return false;
			return compress(bitmap, out);
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Unable to scale image.", e);
			return false;
		} finally {
			ResourceUtil.tryClose(in, out);
		}
	}

	/**
	 * Shows the picture in data (sampled down when very large). False, with the view unchanged,
	 * when data is empty or not a picture.
	 */
	public static boolean setImage(ImageView view, byte[] data) {
		Bitmap bitmap = decodeSampled(data, MAX_DISPLAY_PX, MAX_DISPLAY_PX);
		if (bitmap == null || view == null)
			return false;
		view.setImageBitmap(bitmap);
		return true;
	}

	/* ============================================================< AVATARS > */

	/**
	 * The avatar, scaled to fit the avatar size, as a Base64 string of JPEG bytes (PNG when it
	 * has transparency); null for a null bitmap.
	 */
	public static String encodeAvatar(Activity activity, Bitmap avatar) {
		if (avatar == null)
			return null;
		int size = Math.round(AVATAR_DP * activity.getResources().getDisplayMetrics().density);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!compress(fitWithin(avatar, size, size), out))
			return null;
		return TextUtil.asBase64(out.toByteArray());
	}

	/**
	 * Names one avatar of one owner (e-mail or group id): it changes when the avatar changes.
	 * Null when either is empty.
	 */
	public static String getAvatarCacheId(String ownerId, String avatar) {
		if (TextUtil.isEmpty(ownerId) || TextUtil.isEmpty(avatar))
			return null;
		return ownerId + "_" + avatar.length() + "_" + Integer.toHexString(avatar.hashCode());
	}

	/**
	 * Shows the cached avatar named cacheId. False, with the view unchanged, when it is not
	 * cached.
	 */
	public boolean setCachedAvatarIntoImageView(Context context, String cacheId, ImageView view) {
		Bitmap bitmap = TextUtil.isEmpty(cacheId) ? null : avatarCache.get(cacheId);
		if (bitmap == null || view == null)
			return false;
		view.setImageBitmap(bitmap);
		return true;
	}

	/**
	 * Decodes and caches the avatar of ownerId, then shows it. An empty or undecodable avatar
	 * shows the contact placeholder.
	 */
	public void setAvatarStrIntoImageView(Context context, String ownerId, String avatar, ImageView view) {
		if (view == null)
			return;
		String cacheId = getAvatarCacheId(ownerId, avatar);
		Bitmap bitmap = cacheId == null ? null : avatarCache.get(cacheId);
		if (bitmap == null) {
			int size = convertDpToPixel(AVATAR_DP);
			bitmap = decodeSampled(decodeAvatar(avatar), size, size);
			if (bitmap != null && cacheId != null)
				avatarCache.put(cacheId, bitmap);
		}
		if (bitmap != null)
			view.setImageBitmap(bitmap);
		else
			view.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_contact_picture_round));
	}

	/**
	 * Shows the avatar at its own size (sampled down only when very large), without caching. The
	 * view is unchanged when the avatar does not decode.
	 */
	public static void setOriginalAvatarStrIntoImageView(Activity activity, String avatar, ImageView view) {
		if (!setImage(view, decodeAvatar(avatar)))
			Log.w(LogUtil.getTag(), "Unable to show avatar.");
	}

	/* ============================================================< HELPERS > */

	/**
	 * The image bytes of an avatar string; a "data:...;base64," prefix is allowed. Null when it
	 * is not Base64.
	 */
	private static byte[] decodeAvatar(String avatar) {
		if (TextUtil.isEmpty(avatar))
			return null;
		int comma = avatar.startsWith("data:") ? avatar.indexOf(',') : -1;
		String b64 = avatar.substring(comma + 1).trim();
		return TextUtil.isValidBase64(b64) ? TextUtil.fromBase64(b64) : null;
	}

	private static Bitmap decodeSampled(byte[] data, int reqWidth, int reqHeight) {
		if (TextUtil.isEmpty(data))
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Scales down, keeping the aspect ratio, to fit width x height; smaller bitmaps are returned
	 * as they are.
	 */
	private static Bitmap fitWithin(Bitmap bitmap, int width, int height) {
		if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height))
			return bitmap;
		float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
		int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	private static boolean compress(Bitmap bitmap, OutputStream out) {
		if (bitmap == null || out == null)
			return false;
		return bitmap.hasAlpha()
				? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
				: bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
	}
}
