/*
 * Launches the app as the launcher would and waits until the landing screen shows any text. It
 * then prints the screen's class name and, one per indented line, each text that Screens.texts
 * finds there.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;

import org.junit.Test;

/**
 * The README's start command: the stand-in server runs, Android's part is played by Robolectric
 * (App from the manifest, the launcher intent), the splash delay passes, and the screen the app
 * lands on is printed. Not part of the test suite (its name is not a test's).
 */
public class StartRunner extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = AppStartTest.startFromLauncher();
        Screens.waitFor(() -> !Screens.texts(screen).isEmpty());
        System.out.println("The app landed on " + screen.getClass().getSimpleName() + ", showing:");
        for (String text : Screens.texts(screen))
            System.out.println("  " + text);
    }
}
