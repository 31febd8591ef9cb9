// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (no registry serves
// Firebase): a push is delivered by calling onMessageReceived, as the messaging service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
