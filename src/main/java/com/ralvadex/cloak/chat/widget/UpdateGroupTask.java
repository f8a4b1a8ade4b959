/*
 * Sends a group name and/or avatar update to the server on a background thread and, when the
 * server accepts it, saves the same values into the local group record. doInBackground returns 0
 * on success and -1 when there is nothing to send or the request fails. onPostExecute then either
 * closes the calling activity or shows an error toast. The avatar bitmap is encoded in the
 * constructor, on the caller's thread.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.group.UpdateGroupRequest;
import com.ralvadex.ws.client.model.group.UpdateGroupResponse;

public class UpdateGroupTask extends AsyncTask<String,Void,Long> {

    private Activity ctx;
    private String groupId;
    private String name;
    private String avatar;

    public UpdateGroupTask(Activity ctx, String groupId, String name, Bitmap image) {
        this.ctx = ctx;
        this.groupId = groupId;
        this.name = name;
        // The bitmap is encoded here, before execute, so doInBackground only deals with strings.
        this.avatar = ImageUtil.encodeAvatar(ctx, image);
    }

    @Override
    protected Long doInBackground(String... params) {
        // Nothing is sent without a group id, or when both name and avatar are empty; -1 leads to
        // the error toast.
        if (TextUtil.isEmpty(groupId) || (TextUtil.isEmpty(name) && TextUtil.isEmpty(avatar))) {
            return -1L;
        }

        UpdateGroupRequest request = new UpdateGroupRequest(ctx);
        request.groupId.set(groupId);
        if (!TextUtil.isEmpty(name)) {
            request.name.set(name);
        }
        // An avatar equal to the literal "./images/account-outline.png" is left out of the
        // request, while the local save below still stores any non-null avatar.
        if (!TextUtil.isEmpty(avatar) && !avatar.equals("./images/account-outline.png")) {
            request.avatar.set(avatar);
        }
        UpdateGroupResponse response = new UpdateGroupResponse();
        // Blocking network call on the background thread; it fills response in place.
        ApiManager.getInstance(ctx).getClient().getResponse(request, response);

        if (response.isOk()) {
            Log.i(LogUtil.getTag(), "Successfully update group name and avatar");

            // Store locally
            Group group = Groups.find(ctx, groupId);
            if (!TextUtil.isEmpty(name)) {
                group.name.set(name);
            }
            if (avatar != null) {
                group.avatar.set(avatar);
            }
            Groups.save(ctx, group);

            return 0L;
        }

        return -1L;
    }

    @Override
    protected void onPostExecute(Long result) {
        // -1 shows the error toast and keeps the activity open; 0 closes it.
        if (result == -1L) {
            Dialogs.showToast(ctx, R.string.err_update_group);
        } else {
            ctx.finish();
        }
    }
}
