// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): a failed call
// and its status code (12501 = the sign-in was cancelled / no account chosen).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
