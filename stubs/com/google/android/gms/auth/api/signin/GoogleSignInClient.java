// Stand-in for Google sign-in's client. There is no Google account here: silent sign-in fails
// with SIGN_IN_REQUIRED until an account has signed in through the sign-in screen in this run.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** The action of the sign-in screen that getSignInIntent opens. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    GoogleSignInClient() {
    }

    /**
     * The task is already complete when it is returned, while the real silentSignIn may finish
     * later.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        return account != null ? Task.forResult(account)
                : Task.<GoogleSignInAccount>forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
