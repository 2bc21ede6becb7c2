// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks API): makes the complete
// Tasks that the sign-in and Firebase stand-ins hand out. The app calls none of it.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
