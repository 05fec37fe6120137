// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin), which is not rebuilt:
// the sign-in screen's result names the account in the extra EXTRA_ACCOUNT_NAME, and the last
// account signed in is kept for this run only.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The extra in which a sign-in screen returns the name of the account that signed in. */
    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    private static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // This is a static field, so the account is lost when the process ends, while the real one
        // is kept across launches.
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Task.forException(new ApiException(CommonStatusCodes.CANCELED));
        }
        lastAccount = new GoogleSignInAccount(name);
        return Task.forResult(lastAccount);
    }
}
