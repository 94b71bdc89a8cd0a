/** Stand-in for the Facebook SDK's FacebookSdk: keeps the application context it is initialised with. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Returns null before sdkInitialize, where the SDK throws FacebookSdkNotInitializedException.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
