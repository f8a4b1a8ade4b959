/*
 * Starts Dropbox OAuth2 from a button. When the activity resumes, it finishes the sign-in by
 * picking up a token, setting up the shared Dropbox client and fetching the account. The button
 * click launches the Dropbox auth activity. onResume then looks for a token only when the stored
 * credential says Dropbox OAuth. initAndLoadData sets up the client before an async account lookup
 * passes the token and email to OAuthHelper.handle.
 */
package com.ralvadex.oauth;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class DropboxHelper {
    private static final String FIELD_API = "_dropbox_api";

    /**
     * The app key is read from the raw resource on every click, after OAuthHelper has been told
     * about the click.
     */
    public static void configureButton(BaseActivity context, ImageButton button) {
        final BaseActivity activity = context;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OAuthHelper.onClick(activity, OAuthProvider.DROPBOX);

                final JsonBundle jsonBundle = BundleLoader.load(activity, R.raw.dropbox);

                final String appKey = jsonBundle.getFieldAsString("app_key");
                jsonBundle.getFieldAsString("app_secret");

                Auth.startOAuth2Authentication(activity, appKey);
            }
        });
    }

    public static void init(BaseActivity context) {
    }

    /**
     * Acts only for an OAuth credential with the Dropbox provider. A token already in
     * credential.authToken wins. Otherwise the token from the finished Auth flow is used and put
     * in credential.oauthToken. If neither exists, nothing happens.
     */
    public static void onResume(BaseActivity context) {
        UserCredential credential = UserCredential.load(context);

        if (credential.authMethod.get() == AuthMethod.OAUTH && credential.oauthProvider.equals(OAuthProvider.DROPBOX)) {
            String dropboxToken = credential.authToken.get();
            Log.d(LogUtil.getTag(), "dropbox token present: " + (dropboxToken != null));
            if (dropboxToken == null) {
                dropboxToken = Auth.getOAuth2Token();
                if (dropboxToken != null) {
                    credential.oauthToken.set(dropboxToken);
                    DropboxHelper.initAndLoadData(context, dropboxToken);
                }
            } else {
                DropboxHelper.initAndLoadData(context, dropboxToken);
            }
        }
    }

    /**
     * The client factory must be set up first, because loadData reads
     * DropboxClientFactory.getClient().
     */
    private static void initAndLoadData(BaseActivity context, String accessToken) {
        DropboxClientFactory.init(accessToken);
        DropboxHelper.loadData(context, accessToken);
    }

    /**
     * Runs the account lookup as a background task. On success the token, a null expiry and the
     * account email go to OAuthHelper.handle; the display name is only logged. An error is only
     * logged, so the user gets no feedback.
     */
    protected static void loadData(final BaseActivity context, final String token) {
        new GetCurrentDropboxAccountTask(DropboxClientFactory.getClient(), new GetCurrentDropboxAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                String email = result.getEmail();
                Log.d(LogUtil.getTag(), "dropbox email: " + email);
                String name = result.getName().getDisplayName();
                Log.d(LogUtil.getTag(), "dropbox name: " + name);

                OAuthHelper.handle(context, OAuthProvider.DROPBOX, token, null, email);
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();
    }
}
