/** Stand-in for the Intercom SDK: customer messaging, accepts the calls and does nothing. */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static final Intercom client = new Intercom();

    /**
     * Does nothing in this stub, unlike Intercom, which sets up its SDK for the app with these
     * keys.
     */
    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    /**
     * Sends nothing in this stub; Intercom sends the given attributes for the current user to its
     * servers.
     */
    public void updateUser(UserAttributes userAttributes) {
    }

    public void handlePushMessage() {
    }
}
