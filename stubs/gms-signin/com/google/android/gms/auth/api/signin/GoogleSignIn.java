// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In). There is no account
// service here: the run or test plays the account picker. It answers the sign-in intent (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN", boolean extra "request_email") with a result
// Intent carrying the chosen account as plain String extras:
//   "account_id"           the account id (required; without it the sign-in failed / was cancelled)
//   "account_email"        the email address
//   "account_display_name" the display name
//   "account_photo_url"    the photo URL
// getSignedInAccountFromIntent reads them, or fails with ApiException 12501 when "account_id" is absent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("account_id");
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "no account chosen"));
        }
        String photo = data.getStringExtra("account_photo_url");
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra("account_email"),
                data.getStringExtra("account_display_name"), photo == null ? null : Uri.parse(photo)));
    }
}
