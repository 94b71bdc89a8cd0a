/** Stand-in for Play services' GoogleAuthUtil: the token of a signed-in Google account is "google:&lt;account&gt;". */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IOException("No Google account given");
        }
        // Built locally here; Play services fetches an OAuth token for the scope.
        return "google:" + accountName;
    }
}
