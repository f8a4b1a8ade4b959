/*
 * Drives the app's account flows through Robolectric activities, with the server object from the
 * base class on the other end. A test seeds users and account settings on server, taps views by
 * id, and waits for an alert, a toast or a started activity. It then checks what the server
 * recorded (mails, pushes, device tokens, open sessions) and what the device stored in
 * SettingsManager, UserCredential and the local certificate. Private helpers at the end open
 * settings, fill the change-password dialog, hand over FCM tokens and pushes, wait for a
 * certificate and build mail links checked against the manifest.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.ForgotPasswordActivity;
import com.ralvadex.cloak.ui.LoginActivity;
import com.ralvadex.cloak.ui.SettingsActivity;
import com.ralvadex.cloak.ui.SignupActivity;
import com.ralvadex.cloak.ui.VerificationActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.common.R;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.service.BaseFcmListenerService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.ui.widget.LocalLoginActivity;
import com.ralvadex.util.Constants;
import com.ralvadex.util.PasswordUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CloakCertInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * The account jobs, each from the program's start through the screens a person uses, against the REST
 * replacement; then the rules they rest on.
 */
public class AccountJobsTest extends AccountTestBase {

    /**
     * Covers sign-up from the cover screen. A malformed address and a short password are refused
     * with a toast that is read at once, without waiting. An address already on the server gets an
     * alert instead. Signing in before verification leads to the code screen, where a wrong code
     * is refused and a resend mails a fresh one. The right code opens the main screen with the
     * profile's keystore set to CLOAK.
     */
    @Test
    public void signUpVerifyTheMailedCodeAndLogIn() {
        // Seeds a user so that the second attempt hits the address-taken refusal.
        server.addUser("taken@example.com", PASSWORD, "default", "member");
        SignupActivity signup = signupScreen();
        setText(signup, R.id.et_email, "new-user");
        setText(signup, R.id.et_password, PASSWORD);
        click(signup, R.id.bt_sign_up);
        assertEquals(string(R.string.err_invalid_email), ShadowToast.getTextOfLatestToast());
        setText(signup, R.id.et_email, "taken@example.com");
        click(signup, R.id.bt_sign_up);
        waitFor("the refusal", () -> string(R.string.err_user_exists).equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        setText(signup, R.id.et_email, "New@Example.com");
        setText(signup, R.id.et_password, "short");
        click(signup, R.id.bt_sign_up);
        assertEquals(string(R.string.weak_password_message), ShadowToast.getTextOfLatestToast());
        setText(signup, R.id.et_password, PASSWORD);
        // Keeping the key with the service is the default choice, which the last line of this test
        // ties to KeystoreType.CLOAK.
        assertTrue(((CheckBox) signup.findViewById(R.id.cb_keystore)).isChecked());
        click(signup, R.id.bt_sign_up);
        waitFor("the almost-done message", () -> string(R.string.message_signup_email_verify).equals(alert()));
        assertEquals(1, server.mailbox("new@example.com").size());

        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        LoginActivity login = go(LoginActivity.class).get();
        // The login screen arrives with the new address filled in, already in lower case.
        assertEquals("new@example.com", text(login, R.id.text_username));
        click(login, R.id.button_sign_in);
        // A user who has not verified is sent to the verification screen, not the main one.
        waitFor("the verification screen", () -> isStarted(login, VerificationActivity.class));
        VerificationActivity verify = go(VerificationActivity.class).get();
        // 000000 stands in here as a code the server did not issue.
        setText(verify, R.id.et_verification_code, "000000");
        click(verify, R.id.bt_verify);
        waitFor("the wrong code to be refused", () -> "Invalid access code.".equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        click(verify, R.id.bt_resend);
        waitFor("the resend", () -> string(R.string.verification_mail_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The resend makes two mails in the mailbox, and the code typed next is the one lastCode
        // returns for it.
        assertEquals(2, server.mailbox("new@example.com").size());

        setText(verify, R.id.et_verification_code, server.lastCode("new@example.com"));
        click(verify, R.id.bt_verify);
        waitFor("the main screen", () -> isStarted(verify, MainActivity.class));
        MainActivity main = go(MainActivity.class).get();
        // The main screen learns it was reached from verification through the from_verification
        // extra.
        assertTrue(main.getIntent().getBooleanExtra("from_verification", false));
        assertEquals(KeystoreType.CLOAK.toString(), SettingsManager.getUserProfile(app).keystore.get());
    }

    /**
     * Covers the same sign-up with the keystore box cleared. It ends with KeystoreType.USER in the
     * profile and with a local certificate that is not public-key only.
     */
    @Test
    public void signUpKeepingTheKeyOnTheDevice() {
        SignupActivity signup = signupScreen();
        setText(signup, R.id.et_email, "own-key@example.com");
        setText(signup, R.id.et_password, PASSWORD);
        ((CheckBox) signup.findViewById(R.id.cb_keystore)).setChecked(false);
        click(signup, R.id.bt_sign_up);
        waitFor("the almost-done message", () -> string(R.string.message_signup_email_verify).equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        LoginActivity login = go(LoginActivity.class).get();
        // The address is not typed here; the test relies on the login field being filled from
        // sign-up, as the previous test checks.
        click(login, R.id.button_sign_in);
        waitFor("the verification screen", () -> isStarted(login, VerificationActivity.class));
        VerificationActivity verify = go(VerificationActivity.class).get();
        setText(verify, R.id.et_verification_code, server.lastCode("own-key@example.com"));
        click(verify, R.id.bt_verify);
        waitFor("the main screen", () -> isStarted(verify, MainActivity.class));
        go(MainActivity.class);
        // the key stays the user's: the server gets the public part, and the user is told to export the key
        waitFor("the export-key reminder", () -> string(R.string.export_key_reminder).equals(alert()));
        assertEquals(KeystoreType.USER.toString(), SettingsManager.getUserProfile(app).keystore.get());
        assertFalse(ClkCertHelper.getLocalCloakCert(app, "own-key@example.com", null, false, false).publicKeyOnly.get());
    }

    /**
     * Native graphics on a 360dp-wide xhdpi screen lays the tab labels out for real, so their
     * ellipsis counts are measured and not left at defaults.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void logInLandsOnTheFourTabsAndMistakesGiveTheirOwnMessages() {
        server.addUser("ann@example.com", PASSWORD, "default", "member");
        CoverActivity cover = start();
        click(cover, R.id.button_to_sign_in);
        LoginActivity login = go(LoginActivity.class).get();
        // Each row holds the typed address, the typed password and the expected message. The first
        // two rows fail the address check. The last two rows, a wrong password and an unknown
        // user, both get err_login_failed.
        String[][] mistakes = {
            {"", PASSWORD, string(R.string.err_invalid_email)},
            {"ann@", PASSWORD, string(R.string.err_invalid_email)},
            {"ann@example.com", "Wrong1pass", string(R.string.err_login_failed)},
            {"nobody@example.com", PASSWORD, string(R.string.err_login_failed)},
        };
        for (String[] mistake : mistakes) {
            // The reset stops a toast left over from the previous row from satisfying this row's
            // wait.
            ShadowToast.reset();
            setText(login, R.id.text_username, mistake[0]);
            setText(login, R.id.text_password, mistake[1]);
            click(login, R.id.button_sign_in);
            // The message may arrive as an alert or as a toast, so the wait accepts either one.
            waitFor(mistake[2], () -> mistake[2].equals(alert()) || mistake[2].equals(ShadowToast.getTextOfLatestToast()));
            // Only an alert has to be dismissed before the next row is tried.
            if (alert() != null) {
                clickAlert(DialogInterface.BUTTON_NEUTRAL);
            }
            // No failed attempt may leave a stored session behind.
            assertFalse(UserCredential.load(app).hasSession());
        }
        setText(login, R.id.text_username, "ann@example.com");
        setText(login, R.id.text_password, PASSWORD);
        click(login, R.id.button_sign_in);
        waitFor("the main screen", () -> isStarted(login, MainActivity.class));
        MainActivity main = go(MainActivity.class).get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        // The chat tab is the fourth tab, at index 3, and its label is shown in upper case.
        assertEquals(string(R.string.title_chat).toUpperCase(), String.valueOf(tabs.getTabAt(3).getText()));
        // on a phone 360dp wide each label shows in full with its icon
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The label is taken as child 1 of the tab view and cast to TextView. A change in the
            // tab view's child order would break this cast.
            TextView label = (TextView) tabs.getTabAt(i).view.getChildAt(1);
            // getEllipsisCount(0) is the number of characters cut from the first line, so 0 means
            // the whole label fits.
            assertEquals(label.getText() + " cut", 0, label.getLayout().getEllipsisCount(0));
        }
        assertEquals(string(R.string.sign_in_complete, "ann@example.com"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Signs in, restarts the app and launches it again, and the user's info must come back without
     * a new login. The server counting one session for the user shows the stored session was
     * reused.
     */
    @Test
    public void automaticSignInWhenTheAppStartsAgainWithAStoredSession() {
        server.addUser("lee@example.com", PASSWORD, "default", "member");
        signIn("lee@example.com", PASSWORD);
        settle();
        restart();
        assertNotNull("the launcher handed over", launch());
        waitFor("the user's info", () -> ((MainApplication) app).getUserInfo() != null);
        assertEquals("lee@example.com", ((MainApplication) app).getUserInfo().getEmail());
        assertEquals("the same session", 1, server.endSessions("lee@example.com"));
    }

    /**
     * The two arrays pair up by index. For example, error=10 at index 2 must toast email_migrated,
     * and 0, 1 and 11 map to verified, not verified and not migrated.
     */
    @Test
    public void theEmailResultLinksOpenTheirScreensWithTheirMessages() {
        int[] errors = {0, 1, 10, 11};
        int[] messages = {R.string.email_verified, R.string.email_not_verified, R.string.email_migrated,
            R.string.email_not_migrated};
        ActivityController<CoverActivity> cover = null;
        for (int i = 0; i < errors.length; i++) {
            Intent link = link(server.baseUrl() + "?error=" + errors[i], CoverActivity.class);
            // The first link starts the cover screen, and the later ones reach the same activity
            // through newIntent. This checks both the launch path and the new-intent path.
            if (cover == null) {
                cover = Robolectric.buildActivity(CoverActivity.class, link).setup();
            } else {
                cover.newIntent(link);
            }
            assertEquals(string(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        Intent link = link(server.baseUrl() + "/registration/verify-email?error=1&email=bob%40example.com",
            LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals(string(R.string.email_not_verified), ShadowToast.getTextOfLatestToast());
        assertEquals("bob@example.com", text(login, R.id.text_username));
    }

    /**
     * The first login on a default account creates an RSA certificate that holds the private part
     * as well, so publicKeyOnly is false.
     */
    @Test
    public void theFirstLoginSetsUpTheUsersCertificate() {
        server.addUser("rita@example.com", PASSWORD, "default", "member");
        signIn("rita@example.com", PASSWORD);
        CloakCertInfo cert = waitForCert("rita@example.com");
        assertEquals("RSA", cert.certType.get());
        assertFalse(cert.publicKeyOnly.get());
    }

    /**
     * With cloak_cert_type set to X509, login sends a certificate signing request and stores no
     * certificate yet. The server then pushes CertReady:<cert id> to the device token. Handing
     * that push to the messaging service installs the signed X509 certificate.
     */
    @Test
    public void anX509AccountSendsACsrAndTheCertReadyPushInstallsTheSignedCertificate() {
        server.addUser("xena@x509.example", PASSWORD, "x509-co", "member");
        server.setAccountConfig("x509-co", "cloak_cert_type", "X509");
        // The token is registered before sign-in so that the push has a device to go to.
        newToken("x509-device-token");
        signIn("xena@x509.example", PASSWORD);
        waitFor("the CSR message", () -> string(R.string.csr_message).equals(alert()));
        assertNull(ClkCertHelper.getLocalCloakCert(app, "xena@x509.example", null, false, false));
        Map<String, String> push = server.takePushes("x509-device-token").get(0);
        // The push data must name the cert id of the CSR kept in settings, prefixed by CertReady:.
        assertEquals("CertReady:" + SettingsManager.getCSR(app).certId.get(), push.get("data"));
        // The service is built directly and given the push through onMessageReceived, the way
        // Firebase delivers it.
        Robolectric.buildService(BaseFcmListenerService.class).create().get().onMessageReceived(remoteMessage(push));
        assertEquals("X509", waitForCert("xena@x509.example").certType.get());
    }

    /**
     * Account settings placed on the server before login are in SettingsManager right after
     * sign-in. The texts "0", "20" and "false" come back as Integer 0, Integer 20 and false. The
     * cert type setting also picks the type of the certificate that gets created.
     */
    @Test
    public void accountSettingsAreLoadedAndApplied() {
        server.addUser("carl@settings.example", PASSWORD, "settings-co", "member");
        server.setAccountConfig("settings-co", "cloak_file_key_type", "AESXTS");
        server.setAccountConfig("settings-co", "cloak_cert_type", "OPENPGP");
        server.setAccountConfig("settings-co", "periodic_refresh_sol", "0");
        server.setAccountConfig("settings-co", "share_via_chat", "false");
        server.setAccountConfig("settings-co", "cache_size", "20");
        signIn("carl@settings.example", PASSWORD);
        assertEquals(CloakFileKeyType.AESXTS, SettingsManager.getCloakFileKeyType(app));
        assertEquals(Integer.valueOf(0), SettingsManager.getPeriodicRefreshSol(app));
        assertEquals(Integer.valueOf(20), SettingsManager.getCacheSize(app));
        assertFalse(SettingsManager.getShareViaChat(app));
        assertEquals(CloakCertType.OPENPGP, SettingsManager.getCloakCertType(app));
        assertEquals("OPENPGP", waitForCert("carl@settings.example").certType.get());
    }

    /**
     * A token handed over after login is sent to the server. The token setting's serverUpdated
     * flag turns true once that upload is done.
     */
    @Test
    public void theDeviceTokenIsRegisteredAfterLogin() {
        server.addUser("fay@example.com", PASSWORD, "default", "member");
        signIn("fay@example.com", PASSWORD);
        newToken("fay-device-token");
        waitFor("the registration", () -> SettingsManager.getFcmToken(app).serverUpdated.isTrue());
        assertTrue(server.fcmTokens("fay@example.com").contains("fay-device-token"));
    }

    /**
     * Covers a forgotten password. An empty address is refused at once with a toast, and an
     * unknown one with an alert. A known address gets a mail whose link opens the reset screen
     * with the address filled in. After the reset, the login form holds both the address and the
     * new password, and signing in with them opens the main screen.
     */
    @Test
    public void forgotPasswordThenResetItFromTheMailedCodeAndLogInWithTheNewOne() {
        server.addUser("gil@example.com", PASSWORD, "default", "member");
        CoverActivity cover = start();
        click(cover, R.id.button_to_sign_in);
        click(go(LoginActivity.class).get(), R.id.forgot_password);
        ForgotPasswordActivity forgot = go(ForgotPasswordActivity.class).get();
        // The address field is still empty on this click.
        click(forgot, R.id.bt_forgot_password);
        assertEquals(string(R.string.err_invalid_email), ShadowToast.getTextOfLatestToast());
        setText(forgot, R.id.et_email, "nobody@example.com");
        click(forgot, R.id.bt_forgot_password);
        waitFor("the unknown address", () -> "User not found.".equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        setText(forgot, R.id.et_email, "gil@example.com");
        click(forgot, R.id.bt_forgot_password);
        waitFor("the reset mail", () -> string(R.string.forgot_password_success).equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        go(LoginActivity.class);

        // The only mail sent to gil is the reset mail. Its link is opened through link(), which
        // also checks that the manifest routes it to the reset screen.
        String mailed = server.mailbox("gil@example.com").get(0).link;
        ForgotPasswordActivity reset = open(ForgotPasswordActivity.class, link(mailed, ForgotPasswordActivity.class)).get();
        assertEquals("gil@example.com", text(reset, R.id.et_email));
        setText(reset, R.id.et_password, "New1Passw0rd");
        click(reset, R.id.bt_forgot_password);
        waitFor("the reset", () -> string(R.string.reset_password_success).equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        LoginActivity login = go(LoginActivity.class).get();
        assertEquals("gil@example.com", text(login, R.id.text_username));
        // The new password is filled in for the user, not only the address.
        assertEquals("New1Passw0rd", text(login, R.id.text_password));
        click(login, R.id.button_sign_in);
        waitFor("the main screen", () -> isStarted(login, MainActivity.class));
    }

    /**
     * Covers changing the password in the settings dialog. A wrong current password shows a
     * refusal inside the dialog and keeps it open, while the right one closes it with a toast. The
     * local lock screen then accepts the new password. After the old session runs out and the app
     * restarts, a full sign-in with the new password succeeds.
     */
    @Test
    public void changePasswordFromTheSettingsScreen() {
        server.addUser("hal@example.com", PASSWORD, "default", "member");
        signIn("hal@example.com", PASSWORD);
        SettingsActivity settings = settings();
        click(settings, R.id.settings_change_password);
        // The dialog fragment is shown through a fragment transaction that runs on the main
        // looper, so the looper is idled before the fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) settings.getSupportFragmentManager()
            .findFragmentByTag(CloakConstants.TAG_CHANGE_PWD)).getDialog();
        // The new password fills both the new and the confirm field, so the current password is
        // the only thing that can be wrong.
        changePassword(dialog, "Wrong1pass", "New1Passw0rd");
        waitFor("the refusal", () -> "Invalid original password.".equals(textIn(dialog, R.id.form_error_message)));
        changePassword(dialog, PASSWORD, "New1Passw0rd");
        waitFor("the change", () -> string(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        LocalLoginActivity unlock = Robolectric.buildActivity(LocalLoginActivity.class,
            new Intent().putExtra(Constants.EX_CURRENT_USER, "hal@example.com")).setup().get();
        setText(unlock, R.id.local_login_password, "New1Passw0rd");
        click(unlock, R.id.local_login_unlock);
        // RESULT_OK from the lock screen shows that the locally kept password changed along with
        // the server's.
        assertEquals("the lock screen takes the new password", Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        outliveSession();
        restart();
        signIn("hal@example.com", "New1Passw0rd");
    }

    /**
     * Covers sign-out after confirming it. The main screen gives way to the cover screen, the
     * session ends on the device and on the server, and the periodic message sync is removed.
     */
    @Test
    public void signOutFromTheSettingsScreen() {
        server.addUser("ida@example.com", PASSWORD, "default", "member");
        signIn("ida@example.com", PASSWORD);
        // The message sync runs every ten minutes while a user is signed in
        Account sync = new Account(CloakActivity.ACCOUNT, CloakActivity.ACCOUNT_TYPE);
        // getPeriodicSyncs reports the period in seconds, so 600 is ten minutes. get(0) needs at
        // least one sync to have been registered at sign-in.
        assertEquals(600L, ContentResolver.getPeriodicSyncs(sync, CloakActivity.AUTHORITY).get(0).period);
        SettingsActivity settings = settings();
        click(settings, R.id.settings_sign_out);
        // BUTTON_POSITIVE confirms the sign-out alert.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        back(MainActivity.class);
        go(CoverActivity.class);
        waitFor("the session to end", () -> !UserCredential.load(app).hasSession());
        assertEquals(0, server.endSessions("ida@example.com"));
        assertTrue(ContentResolver.getPeriodicSyncs(sync, CloakActivity.AUTHORITY).isEmpty());
    }

    /**
     * A screen_lock_timeout of 60000 is read as milliseconds, since 61 seconds of idling passes
     * it. The timeout signs the user out: no session is left on the device or on the server, and
     * the main screen finishes.
     */
    @Test
    public void theScreenLockTimeoutSignsOut() {
        server.addUser("jo@lock.example", PASSWORD, "lock-co", "member");
        server.setAccountConfig("lock-co", "screen_lock_timeout", "60000");
        signIn("jo@lock.example", PASSWORD);
        // The paused main looper runs posted work by virtual time, so idleFor fires the logout
        // timer without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the session to end", () -> !UserCredential.load(app).hasSession());
        assertEquals(0, server.endSessions("jo@lock.example"));
        assertTrue(go(MainActivity.class).get().isFinishing());
        go(CoverActivity.class);
    }

    /**
     * With a 2500 ms timeout, a device that sleeps past it comes back to the local unlock screen
     * and is not signed out. A wrong password shows a toast and disables the unlock button. After
     * 2100 ms of looper time the right password unlocks, and the session stays.
     */
    @Test
    public void unlockLocallyAfterTheTimeout() throws InterruptedException {
        server.addUser("kim@lock.example", PASSWORD, "unlock-co", "member");
        server.setAccountConfig("unlock-co", "screen_lock_timeout", "2500");
        signIn("kim@lock.example", PASSWORD);
        settle();
        // the device sleeps: the wall clock goes on, the logout timer does not
        leave();
        // A real sleep moves the wall clock 100 ms past the 2500 ms timeout. Idling the looper
        // here would run the logout timer instead, as the previous test shows.
        Thread.sleep(2600);
        comeBack();
        LocalLoginActivity unlock = go(LocalLoginActivity.class).get();
        setText(unlock, R.id.local_login_password, "Wrong1pass");
        click(unlock, R.id.local_login_unlock);
        assertEquals(string(R.string.err_invalid_unlock_password), ShadowToast.getTextOfLatestToast());
        // The wrong password locks the button.
        assertFalse(unlock.findViewById(R.id.local_login_unlock).isEnabled());
        // 2100 ms of looper time must be enough to enable the button again, or the next click
        // would do nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        setText(unlock, R.id.local_login_password, PASSWORD);
        click(unlock, R.id.local_login_unlock);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // Scans every value in the main preferences file for the hash computed from this address
        // and password. Finding none shows that no value holds that hash as is.
        assertFalse("the password's hash is stored encrypted", app.getSharedPreferences(SettingsManager.SP_FILE, 0).getAll()
            .containsValue(PasswordUtil.getHashedPassword("kim@lock.example", PASSWORD)));
        back(MainActivity.class);
        // Nothing is started on the return to the main screen, so the unlock is not asked for
        // again right away.
        assertNull("locked again", shadowOf(app).getNextStartedActivity());
        assertTrue(UserCredential.load(app).hasSession());
    }

    /**
     * Two different ANDROID_ID values must give two different machine ids, which shows that
     * getMachineId depends on the device's id.
     */
    @Test
    public void eachDeviceKeysItsStoredSecretsWithItsOwnId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a9e8b7d6c41");
        String first = PhoneUtil.getMachineId(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9a3e7b1d4c6f2e80");
        assertNotEquals(first, PhoneUtil.getMachineId(app));
    }

    /**
     * Opens the cover screen and taps Join now to reach sign-up.
     */
    private SignupActivity signupScreen() {
        CoverActivity cover = start();
        click(cover, R.id.button_to_join_now);
        return go(SignupActivity.class).get();
    }

    /** Opens the settings screen from the main screen's menu. */
    private SettingsActivity settings() {
        // The menu item is clicked on the top activity, which must then start settings for a
        // result with request code REQ_SETTINGS.
        shadowOf(top()).clickMenuItem(R.id.action_settings);
        assertEquals(CloakConstants.REQ_SETTINGS, shadowOf(top()).peekNextStartedActivityForResult().requestCode);
        return go(SettingsActivity.class).get();
    }

    /**
     * Fills the current, new and confirm fields and taps change. The new password is typed twice,
     * so the confirmation always matches.
     */
    private void changePassword(Dialog dialog, String current, String password) {
        ((TextView) dialog.findViewById(R.id.et_old_password_field)).setText(current);
        ((TextView) dialog.findViewById(R.id.et_password_field)).setText(password);
        ((TextView) dialog.findViewById(R.id.et_password_confirm_field)).setText(password);
        dialog.findViewById(R.id.button_change).performClick();
    }

    /**
     * String.valueOf turns the view's CharSequence into a String, giving "null" when the text is
     * null.
     */
    private static String textIn(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** Hands a new FCM token to the app, as Firebase does through the messaging service. */
    private void newToken(String token) {
        // The service is created and given the token directly, and runStartedServices then runs
        // whatever services that call started.
        Robolectric.buildService(BaseFcmListenerService.class).create().get().onNewToken(token);
        runStartedServices();
    }

    /**
     * Builds the message from a Bundle with a fixed "from" entry and each data entry as a string
     * extra.
     */
    private static RemoteMessage remoteMessage(Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "123456789012");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Waits with the long wait until a local certificate exists for the address, then reads it
     * again to return it.
     */
    private CloakCertInfo waitForCert(String email) {
        waitLong("the certificate of " + email,
            () -> ClkCertHelper.getLocalCloakCert(app, email, null, false, false) != null);
        return ClkCertHelper.getLocalCloakCert(app, email, null, false, false);
    }

    /** A link opened from a mail, as the host resolves it: the activity the manifest names for it. */
    private Intent link(String url, Class<? extends Activity> expected) {
        // ACTION_VIEW with CATEGORY_BROWSABLE is how a browser opens a link, so only activities
        // whose intent filters accept browsable links can match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // When no activity matches, resolveActivity returns null and this line throws.
        String resolved = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // Fails with the URL as the message when the manifest sends the link to any screen other
        // than the expected one.
        assertEquals(url, expected.getName(), resolved);
        // The intent is pinned to the resolved class so that Robolectric can build that activity
        // from it.
        return intent.setClassName(app, resolved);
    }
}
