/** Stand-in for the Twitter kit's SessionManager: holds the active session (set by TwitterAuthClient). */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
