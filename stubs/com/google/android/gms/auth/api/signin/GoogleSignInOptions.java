// Stand-in for Google sign-in's options. There is no Google service here, so the options carry
// nothing; they only let the app build its client as it would with the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        /**
         * Ignores its argument, while the real Builder starts from those options.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
