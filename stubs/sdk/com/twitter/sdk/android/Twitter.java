/** Stand-in for the Twitter kit: the Fabric kit and its session manager (the sessions of this process). */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    /**
     * Kept in memory only; the Twitter kit persists sessions across launches.
     */
    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
