package com.ralvadex.cloak;

import org.junit.Test;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInLandsOnTheMainScreen() {
        server.addUser("ann@example.com", "Passw0rd1", "default", "member");
        signIn("ann@example.com", "Passw0rd1");
    }
}
