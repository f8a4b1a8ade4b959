/*
 * Connects Facebook login to a BaseActivity through a CallbackManager and an AccessTokenTracker
 * that are created once and stored in the activity's state. Every usable token goes through
 * startLogin, which records the provider and passes the token on to OAuthHelper.handle. A token
 * can arrive as the current token when the tracker is first built, as a later token change, or
 * through the login button callback together with an email from a Graph "me" request.
 * onActivityResult must pass results to the shared CallbackManager for the button callback to
 * fire. stop halts the tracker, and disconnectFromFacebook revokes permissions and logs out.
 */
package com.ralvadex.oauth;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Keys under which the per-activity SDK objects are kept in BaseActivity.state.
     */
    private static final String FIELD_CALLBACK_MANAGER = "_facebook_callback_manager";
    private static final String FIELD_ACCESS_TOKEN_TRACKER = "_facebook_access_token_tracker";

    /**
     * Created on first use and cached, so the callback registered on the button and
     * onActivityResult use the same manager.
     */
    private static CallbackManager getCallbackManager(BaseActivity context) {
        CallbackManager callbackManager = context.state.getFieldAs(FIELD_CALLBACK_MANAGER, CallbackManager.class);

        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            context.state.setFieldValue(FIELD_CALLBACK_MANAGER, callbackManager);
        }

        return callbackManager;
    }

    /**
     * When the tracker is first created, any existing current token is checked at once, so a
     * returning user is logged in without a click. Later calls return the cached tracker without
     * checking again.
     */
    private static AccessTokenTracker getAccessTokenTracker(final BaseActivity context) {
        AccessTokenTracker accessTokenTracker = context.state.getFieldAs(FIELD_ACCESS_TOKEN_TRACKER, AccessTokenTracker.class);

        if (accessTokenTracker == null) {
            accessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    startLogin(context, currentAccessToken,null);
                }
            };
            context.state.setFieldValue(FIELD_ACCESS_TOKEN_TRACKER, accessTokenTracker);

            startLogin(context, AccessToken.getCurrentAccessToken(),null);
        }

        return accessTokenTracker;
    }

    /**
     * A token is accepted when its string is non-null and its expiry is null or not before now; an
     * expiry exactly equal to now still passes. email is null when called from the tracker or from
     * tracker creation. The provider is saved before the handoff.
     */
    private static void startLogin(BaseActivity context, AccessToken accessToken,String email) {
        if (accessToken != null && accessToken.getToken() != null && (accessToken.getExpires() == null || !accessToken.getExpires().before(new Date()))) {
            UserCredential credential = UserCredential.load(context);
            credential.oauthProvider.set(OAuthProvider.FACEBOOK);
            credential.save(context);

            OAuthHelper.handle(context, OAuthProvider.FACEBOOK, accessToken.getToken(), accessToken.getExpires(), email);
        }else{
            Log.d(LogUtil.getTag(),"no token");
        }
    }

    /**
     * After creating both SDK objects, this logs the base64 SHA-1 digest of each signing
     * certificate of the named package. Any exception, such as the package not being found, is
     * silently ignored.
     */
    public static void init(BaseActivity context) {
        getCallbackManager(context);
        getAccessTokenTracker(context);

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.ralvadex.comms", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only stops tracking; the tracker stays in state, and configureButton restarts it on the next
     * click.
     */
    public static void stop(BaseActivity context) {
        AccessTokenTracker accessTokenTracker = context.state.getFieldAs(FIELD_ACCESS_TOKEN_TRACKER, AccessTokenTracker.class);

        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
    }

    /**
     * Creates the manager if needed, so it works even when init was not called first.
     */
    public static void onActivityResult(BaseActivity context, int requestCode, int resultCode, Intent data) {
        getCallbackManager(context).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing without a wrapper button. The activity must be a BaseLoginActivity, or the
     * casts in the click handler throw ClassCastException.
     */
    public static void configureButton(BaseActivity context, LoginButton button, ImageButton wrapperButton) {
        final BaseActivity activity = context;
        final LoginButton btnFacebook = button;

        if (wrapperButton != null) {
            wrapperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Guarded by a flag on the activity so that the login manager call and the
                     // callback registration happen only on the first click.
                     if(!((BaseLoginActivity)activity).facebookBtnConfigured){
                        ((BaseLoginActivity)activity).facebookBtnConfigured=true;
                        LoginManager manager = LoginManager.getInstance();
                        manager.logInWithReadPermissions(activity, Arrays.asList("email"));
                        btnFacebook.setReadPermissions("user_friends", "email");
                        btnFacebook.registerCallback(FacebookHelper.getCallbackManager(activity), new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Log.d(LogUtil.getTag(), "In success page");
                                // Continues only when no permission was denied. A response without
                                // an email makes getString throw a JSONException, which dismisses
                                // the dialogs.
                                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                                    final AccessToken fbAccessToken=loginResult.getAccessToken();
                                    Log.d(LogUtil.getTag(), "Getting user name using token:"+fbAccessToken);
                                    GraphRequest request = GraphRequest.newMeRequest(
                                            loginResult.getAccessToken(),
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject json, GraphResponse response) {
                                                    JSONObject jsonObject=response.getJSONObject();
                                                    if (jsonObject == null) {
                                                        Log.w(LogUtil.getTag(), "Facebook GraphRequest failed: " + response.getError());
                                                        Dialogs.dismissDialogs(activity);
                                                        return;
                                                    }
                                                    try {
                                                        Log.d(LogUtil.getTag(), "Facebook GraphRequest success");
                                                        String email=jsonObject.getString("email");
                                                        jsonObject.getString("first_name");
                                                        jsonObject.getString("last_name");
                                                        Log.d(LogUtil.getTag(), "email: "+email);
                                                        startLogin(activity,fbAccessToken,email);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Dialogs.dismissDialogs(activity);
                                                    }
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "email,first_name,last_name");
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                } else {
                                    // On denial the dialogs are not dismissed; the event is only
                                    // logged.
                                    Log.w(LogUtil.getTag(), "Facebook OAuth, User permission denied");
                                }
                            }

                            @Override
                            public void onCancel() {
                                Dialogs.dismissDialogs(activity);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.w(LogUtil.getTag(), "Facebook auth failed.", error);
                                Dialogs.dismissDialogs(activity);
                            }
                        });
                     }
                     ((BaseLoginActivity)activity).facebookBtnClickCount++;
                    // Every click tells OAuthHelper and restarts token tracking.
                    OAuthHelper.onClick(activity, OAuthProvider.FACEBOOK);

                    FacebookHelper.getAccessTokenTracker(activity).startTracking();
                    // The count is increased once before and once inside this check. If it starts
                    // at 0, the first click makes it 1, fails 1 > 1, and leaves it at 2; the
                    // second click makes it 3, passes, and forwards the click to the hidden
                    // LoginButton.
                    if(((BaseLoginActivity)activity).facebookBtnClickCount++>1){
                        btnFacebook.performClick();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when there is no current token. Otherwise it sends a DELETE for the user's
     * permissions and logs out of the SDK in the callback, whatever the response.
     */
    public static void disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }

        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();

            }
        }).executeAsync();
    }
}
