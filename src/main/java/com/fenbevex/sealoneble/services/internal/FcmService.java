/*
 * Forwards every incoming push message to BluetoothLeService by copying the message into an
 * Intent's extras and starting that service. A token refresh is only passed on to the superclass.
 */
package com.fenbevex.sealoneble.services.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenbevex.sealoneble.services.BluetoothLeService;

import timber.log.Timber;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("received PUSH");

        Context context = getApplicationContext();
        Intent i = new Intent(context, BluetoothLeService.class);
        i.putExtras(remoteMessage.toIntent());

        // From API 26 a background app may not start an ordinary service, so
        // startForegroundService is used there; the started service must then call startForeground
        // soon, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
