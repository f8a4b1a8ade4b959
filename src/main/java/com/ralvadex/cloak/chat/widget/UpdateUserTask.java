/*
 * Sends a profile update (email plus an optional name and avatar) through the shared API client on
 * a background thread. On the UI thread it then shows an error toast or opens the main screen. The
 * avatar bitmap is encoded in the constructor, on the calling thread, before the task runs.
 * doInBackground ignores its params and returns 0 for success or -1 otherwise.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.user.UpdateUserRequest;
import com.ralvadex.ws.client.model.user.UpdateUserResponse;

public class UpdateUserTask extends AsyncTask<String, Void, Long> {

    private Activity ctx;
    private String email;
    private String name;
    private String avatar;

    public UpdateUserTask(Activity activity, String email, String name, Bitmap avatar) {
        this.ctx = activity;
        this.email = email;
        this.name = name;
        this.avatar = ImageUtil.encodeAvatar(activity, avatar);
    }

    @Override
    protected Long doInBackground(String... params) {
        // The request is sent only when email is present and at least one of name or avatar is.
        // Otherwise -1 is returned with no network call.
        if (!TextUtil.isEmpty(email) && (!TextUtil.isEmpty(name) || !TextUtil.isEmpty(avatar))) {
            UpdateUserRequest request = new UpdateUserRequest(ctx);
            request.email.set(email);
            if (!TextUtil.isEmpty(name)) {
                request.name.set(name);
            }
            // An avatar string equal to this fixed path is left out, so the request may then carry
            // only email and name.
            if (!TextUtil.isEmpty(avatar)
                    && !avatar.equals("./images/account-outline.png")) {
                request.avatar.set(avatar);
            }

            UpdateUserResponse response = new UpdateUserResponse();
            // The call fills the response object in place, and isOk is read from it afterwards.
            ApiManager.getInstance(ctx).getClient().getResponse(request, response);
            if (response.isOk()) {
                Log.i(LogUtil.getTag(), "Successfully update user name and avatar");
                return 0L;
            }
        }
        return -1L;
    }

    @Override
    protected void onPostExecute(Long response) {
        // -1 covers both a skipped request and a non-OK response, so both show the same toast.
        if (response == -1) {
            Dialogs.showToast(ctx, R.string.err_update_user);
        } else {
            Intent i = new Intent(ctx, MainActivity.class);
            ctx.startActivity(i);
        }
    }
}
