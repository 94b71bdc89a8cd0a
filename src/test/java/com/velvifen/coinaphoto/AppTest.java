package com.velvifen.coinaphoto;

import com.bumptech.glide.request.target.ViewTarget;
import com.velvifen.coinaphoto.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The base of the app's tests: the stand-in server runs for all of them, and what a process keeps
 * in static fields is cleared after each test, since Robolectric starts App anew for every test in
 * one JVM (Glide allows its view tag id to be set once per process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Screens.server();
    }

    /** The host's part: Android creates a bound service and hands its binder to the client. */
    @Before
    public void hostTheLoadingService() {
        Screens.hostLoadingService();
    }

    @After
    public void clearProcessState() throws Exception {
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? null : false);
        }
        User.clearCurrentUser();
    }
}
