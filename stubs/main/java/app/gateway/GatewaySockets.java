// Stand-in for the gateway SDK's socket-factory provider (no registry serves the SDK): the TLS
// socket factory the app's HTTPS posts use.
package app.gateway;

import android.content.Context;

import app.resources.NoSslV3SocketFactory;

public final class GatewaySockets {

    private GatewaySockets() {
    }

    public static NoSslV3SocketFactory socketFactory(Context context) {
        return new NoSslV3SocketFactory();
    }
}
