/*
 * Base class that every test class here extends: it starts the server once per class and, before
 * each test, resets process-wide state that Robolectric keeps between tests in one JVM.
 */
package com.velvifen.coinaphoto;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.AccessToken;
import com.velvifen.coinaphoto.models.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;

/**
 * The base of the app's tests: the stand-in server runs for all of them. Android starts App once
 * in a new process; Robolectric starts it anew for each test in one JVM, so App is created only
 * when a test first needs it, after what the last test left in static fields is cleared (Glide
 * lets its view tag id be set once per process).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Screens.server();
    }

    @Before
    public void startApp() throws Exception {
        // Glide's ViewTarget refuses a new tag id once one is set or a tag has been used, so both
        // static fields are put back: tagId to null and isTagUsedAtLeastOnce to false.
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? null : false);
        }
        User.clearCurrentUser();
        // Without this, a Facebook token from an earlier test would still count as signed in.
        AccessToken.setCurrentAccessToken(null);
        // the host's part: a phone's screen is in touch mode, and Android creates a bound service
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Screens.hostLoadingService();
    }
}
