// Stand-in for Google sign-in's account: only the name that the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }
}
