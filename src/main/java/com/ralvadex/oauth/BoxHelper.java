/*
 * Hooks Box OAuth sign-in to a button, using one auth listener per activity.
 */
package com.ralvadex.oauth;

import android.view.View;
import android.widget.ImageButton;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;

public class BoxHelper {
    private static final String FIELD_AUTH_LISTENER = "_box_auth_listener";

    public static void init(final BaseActivity context) {
        getAuthListener(context);
    }

    /**
     * Caches the listener in the activity's state under FIELD_AUTH_LISTENER, so later calls reuse
     * the same listener. init builds the listener early.
     */
    private static BoxAuthentication.AuthListener getAuthListener(final BaseActivity context) {
        BoxAuthentication.AuthListener authListener = context.state.getFieldAs(FIELD_AUTH_LISTENER, BoxAuthentication.AuthListener.class);
        if (authListener == null) {
            authListener = new BoxSessionHelper.SimpleAuthListener(context);
            context.state.setFieldValue(FIELD_AUTH_LISTENER, authListener);
        }

        return authListener;
    }

    public static void configureButton(final BaseActivity context, ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OAuthHelper is notified of the Box choice before the Box session login starts.
                OAuthHelper.onClick(context, OAuthProvider.BOX);
                BoxSessionHelper.getInstance(context).login(getAuthListener(context));
            }
        });
    }
}
