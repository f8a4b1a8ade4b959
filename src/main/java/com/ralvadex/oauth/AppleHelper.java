/*
 * Runs Sign in with Apple inside a WebView dialog and turns the result into a JWT login.
 * configureButton reads the client settings, creates a fresh CSRF-plus-key value, and builds the
 * authorize URL, which carries that value base64url-encoded as state. When the WebView reaches the
 * landing URL, handleUrl checks the returned state against the stored value and decrypts the id
 * token with the key from that value. If both an email and a decrypted token result, the dialog
 * closes and JwtHelper starts the login. The fields carry this state between configureButton,
 * handleUrl and the sign-in step.
 */
package com.ralvadex.oauth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ralvadex.common.R;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.jwt.JwtHelper;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

public class AppleHelper {
    public static final String JWT_ISSUER = "https://appleid.apple.com";
    public static final String AUTHURL = "https://appleid.apple.com/auth/authorize";
    public static final String SCOPE = "email";
    /**
     * Email and encrypted id token read from the landing URL; both stay empty until a successful
     * redirect.
     */
    private String appleEmail = "";
    private String appleIdToken; //encrypted
    /**
     * Decoded state from the landing URL, compared against csrf.
     */
    private String state = "";
    /**
     * CSRF value plus AES key created in configureButton and kept for checking the returned state.
     */
    private String csrf = "";
    private String decryptedIdTokenStr = ""; //decrypted
    private Dialog appledialog;
    private String redirectUrl;
    private String landingUrl;

    public void configureButton(final BaseLoginActivity context, ImageButton button) {

        // The apple raw resource supplies the client id, the redirect URL sent to Apple and the
        // landing URL watched by the WebView client.
        String clientId = BundleLoader.load(context, R.raw.apple).getFieldAsString("client_id");
        redirectUrl = BundleLoader.load(context, R.raw.apple).getFieldAsString("redirect_url");
        landingUrl = BundleLoader.load(context, R.raw.apple).getFieldAsString("landing_url");
        Log.d(LogUtil.getTag(), "com.ralvadex.cloak.web configureButton clientId:" + clientId);

        // Each call replaces csrf, so only a state from the most recent configureButton call
        // passes handleUrl's check.
        csrf = getCSRFPlusAESKey();

        // The encoded value goes into a local variable; the state field holds only what the
        // landing URL returns.
        String state = TextUtil.base64EncodeUrl(csrf);

        final String appleAuthURLFull = AUTHURL + "?response_type=code%20id_token&response_mode=form_post&client_id="
                + clientId + "&scope=" + SCOPE + "&state=" + state + "&redirect_uri=" + redirectUrl;

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LogUtil.getTag(), "Apple Button Tapped");
                    setupAppleWebviewDialog(context, appleAuthURLFull);
                }
            });
        }
    }

    // Random CSRF value followed by the base64 AES-256 key used to decrypt the returned id token
    private String getCSRFPlusAESKey() {
        return KeyGen.aes256().asBase64() + KeyGen.aes256().asBase64();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupAppleWebviewDialog(BaseActivity context, String url) {
        appledialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AppleWebViewClient(context));
        // JavaScript is enabled for the Apple sign-in pages, and AppleWebViewClient watches every
        // navigation.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        appledialog.setContentView(webView);
        appledialog.show();
    }

    private class AppleWebViewClient extends WebViewClient {
        BaseActivity context;

        public AppleWebViewClient(BaseActivity context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(LogUtil.getTag(), "In shouldOverrideUrlLoading WebResourceRequest");
            if (url.startsWith(landingUrl)) {
                handleUrl(url);
                // Only a landing URL carrying redirectError closes the dialog and attempts
                // sign-in, whatever that error's value.
                if (url.contains("redirectError=")) {
                    appledialog.dismiss();
                    handleJwtSignIn();
                }
                return true;
            }
            return false;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(LogUtil.getTag(), "In shouldOverrideUrlLoading");
            if (url.startsWith(landingUrl)) {
                handleUrl(url);
                if (url.contains("redirectError=")) {
                    appledialog.dismiss();
                    handleJwtSignIn();
                }
                return true;
            }
            return false;
        }

        private void handleJwtSignIn() {
            // Sign-in needs both an email and a decrypted token; a failed state check or failed
            // decryption leaves the token empty and stops here.
            if (TextUtil.isEmpty(appleEmail) || TextUtil.isEmpty(decryptedIdTokenStr))
                return;
            BaseDialog.progress(context).setText(R.string.signing_in_progress).setCancelable(false).setTag(Constants.TAG_SIGNING_IN_DIALOG).setAllowMultiple(false).show();
            JwtHelper.startLogin(context, appleEmail, JWT_ISSUER, decryptedIdTokenStr);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Set the size of WebView
            Rect displayRectangle = new Rect();
            Window window = context.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The WebView is sized to 90% of the visible window height, for example 1800 px of a
            // 2000 px frame.
            layoutParams.height = (int) (displayRectangle.height() * 0.9f);
            view.setLayoutParams(layoutParams);
        }
    }

    private void handleUrl(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        String redirectError = uri.getQueryParameter("redirectError");
        Log.d(LogUtil.getTag(), "In handleUrl redirectError " + redirectError);
        // "0" means success and "1" means failure; any other value or none changes nothing.
        if ("0".equals(redirectError)) {
            // Cleared first so that any early return or decryption failure below leaves no usable
            // token.
            decryptedIdTokenStr = "";
            appleIdToken = TextUtil.isEmpty(uri.getQueryParameter("idToken")) ? "" : uri.getQueryParameter("idToken");
            appleEmail = TextUtil.isEmpty(uri.getQueryParameter("email")) ? "" : uri.getQueryParameter("email");
            state = TextUtil.isEmpty(uri.getQueryParameter("state")) ? "" : TextUtil.base64DecodeUrl(uri.getQueryParameter("state"));

            Log.d(LogUtil.getTag(), "In handleUrl appleIdToken " + appleIdToken);
            Log.d(LogUtil.getTag(), "In handleUrl appleEmail " + appleEmail);
            Log.d(LogUtil.getTag(), "In handleUrl state set " + !TextUtil.isEmpty(state));
            Log.d(LogUtil.getTag(), "In handleUrl csrf set " + !TextUtil.isEmpty(csrf));

            // With two 44-character halves, csrf is 88 characters. The returned state must then be
            // at least 44 characters long and a prefix of csrf.
            if (TextUtil.isEmpty(appleIdToken) || TextUtil.isEmpty(appleEmail) || TextUtil.isEmpty(state) || TextUtil.isEmpty(csrf) ||
                    state.length() < csrf.length() - 44 || !csrf.startsWith(state)) {
                return;
            }

            // The last 44 characters are the base64 AES key
            String aesKeyBase64 = csrf.substring((csrf.length() - 44));

            try {
                // The id token arrives as base64 AES-CBC ciphertext. If decryption fails,
                // decryptedIdTokenStr stays empty.
                byte[] decryptedBytes = AesCipher.cbc().decrypt(TextUtil.fromBase64(appleIdToken)).withKey(TextUtil.fromBase64(aesKeyBase64)).asBytes();
                decryptedIdTokenStr = TextUtil.forUtf8(decryptedBytes);
                Log.d(LogUtil.getTag(), "In handleUrl decryptedIdTokenStr decrypted");
            } catch (Exception e) {
                Log.e(LogUtil.getTag(), "Unable to decrypt appleIdToken ", e);
            }


        } else if ("1".equals(redirectError)) {
            Log.e(LogUtil.getTag(), "Error, unable to sign in using Apple ID");
        }

    }
}
