/*
 * Turns a stored chat message into an InputInfo. It logs each content field at debug level, then
 * passes the type, file name, text, the URI parsed by TextUtil.asUri and the raw data to
 * UploadFileProcessor.getInput.
 */
package com.ralvadex.util;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.service.module.UploadFileProcessor;

public class MessageUtil {

	public static InputInfo getInput(Context context, ChatMessage message) {
		try {
			Log.d(LogUtil.getTag(), "Content Type: " + message.contentType.get());
			Log.d(LogUtil.getTag(), "File Name: " + message.contentFileName.get());
			Log.d(LogUtil.getTag(), "Text: " + message.contentText.get());
			Log.d(LogUtil.getTag(), "URI: " + message.contentUri.get());
			Log.d(LogUtil.getTag(), "Data: " + message.contentData.asBytes());
			Log.d(LogUtil.getTag(), "Thumbnail: " + message.contentThumbnail);

			InputInfo inputInfo = UploadFileProcessor.getInput(context, message.contentType.get(),
					message.contentFileName.get(), message.contentText.get(), TextUtil.asUri(message.contentUri.get()),
					message.contentData.asBytes());

			return inputInfo;
		} catch (Exception exception) {
			// Any failure, such as a null message or field, is logged as a warning and yields
			// null.
			Log.w(LogUtil.getTag(), "Unable to process.", exception);
		}
		return null;
	}

}
