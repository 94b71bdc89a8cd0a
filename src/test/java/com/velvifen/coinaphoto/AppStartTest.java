/*
 * Checks a cold start from the launcher when a session is stored: the splash screen, then the
 * account screen, then a home feed that shows a followed person's post. The accounts, the photo
 * and the follow are made through the server and the app's own Backend client before any screen
 * starts.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;

import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.SplashScreenActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

public class AppStartTest extends AppTest {

    /**
     * Advances the main looper by App.SPLASH_SCREEN_DURATION milliseconds, so the splash screen's
     * delayed move fires, then returns the screen it started.
     */
    static Activity startFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Screens.launch(SplashScreenActivity.class, launcher);
        ShadowLooper.idleMainLooper(App.SPLASH_SCREEN_DURATION, TimeUnit.MILLISECONDS);
        return Screens.next(splash);
    }

    @Test
    public void aStoredSessionLandsOnTheHomeFeed() throws Exception {
        StandInServer server = Screens.server();
        server.createAccount("stella@example.com", "secret1", "Stella", "Start");
        int fred = server.createAccount("fred@example.com", "secret2", "Fred", "Friend");
        server.addPhoto("fred@example.com", "Harbour at dawn", Screens.png(0x3366cc));
        Screens.signIn("stella@example.com", "secret1");
        // A one-element array, because the anonymous callback can only write to effectively final
        // locals.
        final boolean[] followed = new boolean[1];
        // The User is built from JSON whose only field is Fred's id.
        Backend.follow(new User(new JSONObject().put("id", fred)), new Backend.OnFollowCallback() {
            @Override
            public void onSuccess(boolean success, int newNextStatus) {
                followed[0] = true;
            }

            @Override
            public void onError(String message) {
            }
        });
        Screens.waitFor(() -> followed[0]);

        Activity account = startFromLauncher();
        assertEquals(AccountActivity.class, account.getClass());
        Activity main = Screens.next(account);
        assertEquals(MainActivity.class, main.getClass());
        // Each try scrolls to the end first, so rows added as the feed loads are laid out before
        // the texts are read.
        Screens.waitFor(() -> {
            Screens.scrollToEnd(main);
            return Screens.texts(main).contains("Fred Friend");
        });
    }
}
