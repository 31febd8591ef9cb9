package com.fenbevex.sealoneble;

import android.content.Context;

import com.fenbevex.sealoneble.services.internal.PushRegistrar;

import app.gateway.GatewaySockets;
import app.resources.NoSslV3SocketFactory;

public final class AppContainer {
    private final PushRegistrar deviceManager;
    private final NoSslV3SocketFactory dataStore;

    public final PushRegistrar getDeviceManager() {
        return this.deviceManager;
    }

    public AppContainer(Context appContext) {
        // dataStore is built first because PushRegistrar receives it in its constructor.
        this.dataStore = GatewaySockets.socketFactory(appContext);
        this.deviceManager = new PushRegistrar(appContext, this.dataStore);
    }
}
