// Stand-in for the gateway SDK's app.gateway.GatewayClient (no registry serves the SDK): one TCP link
// to the gateway, one UTF-8 message a line, at the system properties gateway.host / gateway.port.
package app.gateway;

import android.content.Context;
import android.util.Log;

import app.gateway.sdk.callback.GatewayActionCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * connect() opens the link on a background thread and sends the first message; until the gateway
 * is reached it retries every few seconds. The link counts as up once the first message is out;
 * when the gateway closes it, the callback hears it went down. stop()
 * closes the link without a callback. Callbacks run on the client's threads.
 */
public class GatewayClient {
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 47100;
    private static final String TAG = "GatewayClient";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long RETRY_MS = 3000;

    private final GatewayActionCallback callback;
    /** One writer thread at a time keeps sent lines in order; it ends when idle. */
    private final ExecutorService writer = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private Socket socket;
    private OutputStream out;

    public GatewayClient(Context context, GatewayActionCallback callback) {
        this.callback = callback;
    }

    public synchronized void connect(final String firstMessage) {
        stop();
        final Socket link = new Socket();
        socket = link;
        Thread reader = new Thread(() -> run(link, firstMessage), "gateway-client");
        reader.setDaemon(true);
        reader.start();
    }

    /** The message is dropped while the link is down. Declares the SDK's InterruptedException. */
    public void send(final String message) throws InterruptedException {
        writer.execute(() -> {
            OutputStream stream;
            synchronized (this) {
                stream = out;
            }
            if (stream == null) {
                Log.w(TAG, "not connected, message dropped");
                return;
            }
            try {
                writeLine(stream, message);
                callback.successfullyDeliveredMessage();
            } catch (IOException e) {
                Log.w(TAG, "send failed", e);
                closeQuietly(stream);
            }
        });
    }

    public synchronized void stop() {
        Socket link = socket;
        socket = null;
        out = null;
        if (link != null) {
            closeQuietly(link);
        }
    }

    private void run(Socket link, String firstMessage) {
        boolean up = false;
        boolean reported = false;
        try {
            while (!up) {
                try {
                    link.connect(new InetSocketAddress(System.getProperty("gateway.host", DEFAULT_HOST),
                            Integer.getInteger("gateway.port", DEFAULT_PORT)), CONNECT_TIMEOUT_MS);
                    up = true;
                } catch (IOException e) {
                    synchronized (this) {
                        if (socket != link) return;
                    }
                    Log.d(TAG, "gateway not reached, retrying: " + e);
                    Thread.sleep(RETRY_MS);
                    synchronized (this) {
                        if (socket != link) return;
                        link = new Socket();
                        socket = link;
                    }
                }
            }
            OutputStream stream = link.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (socket != link) return;
                out = stream;
            }
            writeLine(stream, firstMessage);
            callback.successfullyDeliveredMessage();
            callback.onGatewayConnectivity(true);
            reported = true;
            String line;
            while ((line = in.readLine()) != null) {
                callback.receivedMessageFromGateway(line);
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "gateway link ended: " + e);
        } finally {
            closeQuietly(link);
            boolean current;
            synchronized (this) {
                current = socket == link;
                if (current) {
                    socket = null;
                    out = null;
                }
            }
            if (reported && current) {
                callback.onGatewayConnectivity(false);
            }
        }
    }

    private static void writeLine(OutputStream stream, String message) throws IOException {
        synchronized (stream) {
            stream.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
