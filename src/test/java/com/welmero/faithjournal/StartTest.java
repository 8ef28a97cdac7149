package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        Host.start();
    }

    @Test
    public void returningUserIsSignedInAndSeesTheFeed() {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        Seed.signedIn("ruth@example.com");

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity main = Host.next(splash);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(User.userIsLoggedIn);
        assertEquals("Ruth Moab", User.currentUserName);
        assertEquals("MARRIED", User.currentStageOfLife);
    }
}
