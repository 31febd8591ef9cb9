package com.fenbevex.sealoneble;

import android.content.Context;

import com.fenbevex.sealoneble.services.internal.PushRegistrar;

import app.gateway.o;
import d.d.a.e.c_2;

public final class AppContainer {
    private final PushRegistrar deviceManager;
    private final c_2 dataStore;

    public final PushRegistrar getDeviceManager() {
        return this.deviceManager;
    }

    public AppContainer(Context appContext) {
        // dataStore is built first because PushRegistrar receives it in its constructor.
        this.dataStore = o.a(appContext);
        this.deviceManager = new PushRegistrar(appContext, this.dataStore);
    }
}
