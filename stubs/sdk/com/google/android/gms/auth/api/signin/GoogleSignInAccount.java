/** Stand-in for Play services' GoogleSignInAccount: the account that signed in. */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
