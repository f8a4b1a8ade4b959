/*
 * Checks where the launcher sends a user, through the start, sign-in and navigation helpers of
 * AccountTestBase and its REST replacement on loopback. A fresh start must land on CoverActivity
 * with both its sign-in and join buttons shown. A signed-in user must come back to that screen in
 * three ways: a session that runs out while the app is left and resumed, one that runs out before
 * the next start, and one the service ends while the app still stores it.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.common.R;
import com.ralvadex.ws.client.model.common.UserCredential;

import org.junit.Test;

public class StartTest extends AccountTestBase {

    @Test
    public void aNewUserIsSentFromTheLauncherToTheCoverScreen() {
        CoverActivity cover = start();
        assertTrue(cover.findViewById(R.id.button_to_sign_in).isShown());
        assertTrue(cover.findViewById(R.id.button_to_join_now).isShown());
    }

    @Test
    public void aSessionThatRanOutSendsTheUserBackToTheCoverScreen() {
        // while the app runs: the main screen says so and goes to the cover screen
        server.addUser("mo@example.com", PASSWORD, "default", "member");
        signIn("mo@example.com", PASSWORD);
        settle();
        outliveSession();
        leave();
        comeBack();
        // The timeout message must be the text of the shown alert; its neutral button is then
        // pressed before the cover screen is expected.
        waitFor("the timeout message", () -> string(R.string.msg_session_timeout).equals(alert()));
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        go(CoverActivity.class);

        // at the next start
        signIn("mo@example.com", PASSWORD);
        settle();
        outliveSession();
        restart();
        // After a restart with a stale session, this case expects launch() to give null before
        // CoverActivity is reached.
        assertNull(launch());
        go(CoverActivity.class);

        // ended by the service while the app still holds it
        signIn("mo@example.com", PASSWORD);
        settle();
        // The sessions end only on the service side, so the credential the app stored still claims
        // a session until the app learns otherwise.
        server.endSessions("mo@example.com");
        restart();
        launch();
        waitFor("the sign-out", () -> !UserCredential.load(app).hasSession());
        go(CoverActivity.class);
    }
}
