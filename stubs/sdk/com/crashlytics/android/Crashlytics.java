/** Stand-in for Crashlytics: crash reporting, accepts the calls and does nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * The message is dropped here; real Crashlytics keeps it for the next crash report.
     */
    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
