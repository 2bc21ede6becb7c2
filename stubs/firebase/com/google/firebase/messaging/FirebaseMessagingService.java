// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): no
// push server here. A run delivers a push by creating the app's service (e.g. Robolectric.buildService
// (...).create().get()) and calling onMessageReceived(new RemoteMessage(...)); a new token likewise
// through onNewToken. Both do nothing here; the app's subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
