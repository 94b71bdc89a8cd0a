/** Stand-in for the Facebook SDK's AppEventsLogger: analytics, accepts the call and does nothing. */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    /**
     * Empty here; the Facebook SDK logs an app activation.
     */
    public static void activateApp(Context context) {
    }
}
