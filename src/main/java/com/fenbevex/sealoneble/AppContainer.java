/*
 * Builds the shared socket factory from the given context and hands it to one PushRegistrar, which
 * callers then reach through getPushRegistrar.
 */
package com.fenbevex.sealoneble;

import android.content.Context;

import com.fenbevex.sealoneble.services.internal.PushRegistrar;

import app.gateway.GatewaySockets;
import app.resources.NoSslV3SocketFactory;

public final class AppContainer {
    private final PushRegistrar pushRegistrar;
    private final NoSslV3SocketFactory socketFactory;

    public final PushRegistrar getPushRegistrar() {
        return this.pushRegistrar;
    }

    /**
     * The context is only passed on to the factory and the registrar; it is not kept as a field.
     */
    public AppContainer(Context appContext) {
        // socketFactory is built first because PushRegistrar receives it in its constructor.
        this.socketFactory = GatewaySockets.socketFactory(appContext);
        this.pushRegistrar = new PushRegistrar(appContext, this.socketFactory);
    }
}
