/**
 * Stand-in for the Facebook SDK's AccessToken: the token of the last completed sign-in of this process,
 * "facebook:&lt;account&gt;"; null before a sign-in and after LoginManager.logOut().
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * This only sets the field; the SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
