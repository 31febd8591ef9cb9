// Stand-in for the gateway SDK's app.gateway.sdk.callback.GatewayActionCallback (no registry serves
// the SDK): what GatewayClient reports to the app.
package app.gateway.sdk.callback;

public interface GatewayActionCallback {

    void receivedMessageFromGateway(String message);

    void unauthorizedDelivery();

    void onGatewayConnectivity(boolean connectivityState);

    void successfullyDeliveredMessage();
}
