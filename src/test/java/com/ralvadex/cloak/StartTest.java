package com.ralvadex.cloak;

import static org.junit.Assert.assertTrue;

import com.ralvadex.cloak.ui.CoverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void aNewUserIsSentFromTheLauncherToTheCoverScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main screen to finish", main::isFinishing);
        CoverActivity cover = next(main, CoverActivity.class).get();
        assertTrue(cover.findViewById(com.ralvadex.common.R.id.button_to_sign_in).isShown());
    }
}
