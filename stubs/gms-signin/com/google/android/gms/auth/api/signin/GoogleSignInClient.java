// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In): hands out the
// sign-in intent that the run or test answers as the account picker (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Action {@link GoogleSignIn#ACTION_SIGN_IN}; extra "request_email" (boolean) tells the picker to give the email. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("request_email", options.requestEmail);
    }

    /** The stand-in keeps no session between sign-ins, so there is nothing to end. */
    public Task<Void> signOut() {
        Log.i("GoogleSignIn", "signed out");
        return Tasks.forResult(null);
    }
}
