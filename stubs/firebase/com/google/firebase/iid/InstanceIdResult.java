// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID): the instance token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
