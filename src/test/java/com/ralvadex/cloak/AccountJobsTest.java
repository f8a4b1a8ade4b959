package com.ralvadex.cloak;

import static org.robolectric.Shadows.shadowOf;

import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.LoginActivity;
import com.ralvadex.common.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInLandsOnTheMainScreen() {
        server.addUser("ann@example.com", "Passw0rd1", "default", "member");
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        click(cover, R.id.button_to_sign_in);
        LoginActivity login = next(cover, LoginActivity.class).get();
        setText(login, R.id.text_username, "ann@example.com");
        setText(login, R.id.text_password, "Passw0rd1");
        click(login, R.id.button_sign_in);
        waitFor("the main screen", () -> {
            android.content.Intent i = shadowOf(login).peekNextStartedActivity();
            return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        });
    }
}
