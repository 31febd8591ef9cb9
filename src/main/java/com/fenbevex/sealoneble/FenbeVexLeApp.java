/*
 * Sets up the whole process: onCreate registers this object as a process lifecycle observer,
 * builds the AppContainer, plants a MailLoggingTree into Timber and initializes
 * BluetoothLeService. After that it tracks whether any app screen is started and announces each
 * change as a local broadcast. The mail-logging methods simply forward to the planted tree.
 */
package com.fenbevex.sealoneble;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.services.BluetoothLeService;
import com.fenbevex.sealoneble.utils.MailLoggingTree;

import timber.log.Timber;

public class FenbeVexLeApp extends Application implements LifecycleObserver {
    public AppContainer appContainer;

    private MailLoggingTree logTree;
    /**
     * Set to true on process ON_START and to false on ON_STOP; it stays false until the first
     * ON_START arrives.
     */
    private boolean foreground;

    /**
     * Uses logTree, which is only assigned in onCreate, so these three methods depend on onCreate
     * having run first.
     */
    public void activateMailLogging() {
      logTree.activate();
    }

    public void flushMailLogs() {
      logTree.flush();
    }

    public boolean isMailLoggingActivated() {
      return logTree.isActivated();
    }

    public boolean isForeground() {
      return foreground;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
      foreground = false;
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.BluetoothLeService.BROADCAST_APPLICATION_BECAME_INACTIVE"));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
      foreground = true;
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.BluetoothLeService.BROADCAST_APPLICATION_BECAME_ACTIVE"));
    }

    @Override
    public void onCreate() {
      super.onCreate();

      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

      appContainer = new AppContainer(this);
      Timber.plant(logTree = new MailLoggingTree(this));

      Timber.d("Application onCreate");
      BluetoothLeService.initialize(getApplicationContext());
    }
}
