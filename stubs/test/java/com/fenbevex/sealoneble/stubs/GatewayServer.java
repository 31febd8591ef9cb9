// Stand-in for the maker's gateway server (an outside server) that app.gateway.GatewayClient talks to:
// a loopback TCP server, one UTF-8 message a line, that records what the app sends and sends lines back.
package com.fenbevex.sealoneble.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listens on 127.0.0.1 at an ephemeral port; {@link #start()} points the app's gateway.port at it.
 * Serves one client link at a time (a new link replaces the old one). The first line of each link
 * is the key's Base64 id answer. All waits are bounded.
 */
public final class GatewayServer implements AutoCloseable {
    private final ServerSocket server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<Socket> links = new LinkedBlockingQueue<>();
    private volatile Socket link;

    public GatewayServer() throws IOException {
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "gateway-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sets gateway.host / gateway.port for the app's GatewayClient; call before the app connects. */
    public GatewayServer start() {
        System.setProperty("gateway.host", "127.0.0.1");
        System.setProperty("gateway.port", Integer.toString(server.getLocalPort()));
        return this;
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                link = s;
                links.add(s);
                Thread reader = new Thread(() -> read(s), "gateway-server-link");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // server closed
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
            }
        } catch (IOException e) {
            // link closed
        }
    }

    /** Waits for a client link; true once one is open. */
    public boolean awaitLink(long timeoutMs) throws InterruptedException {
        return links.poll(timeoutMs, TimeUnit.MILLISECONDS) != null;
    }

    /** The next line the app sent, or null after the timeout. */
    public String nextLine(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Sends one line to the connected client. */
    public void send(String line) throws IOException {
        Socket s = link;
        if (s == null) {
            throw new IOException("no client connected");
        }
        OutputStream out = s.getOutputStream();
        synchronized (s) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Drops the current link, as a gateway that goes away does. */
    public void dropLink() throws IOException {
        Socket s = link;
        link = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void close() throws IOException {
        dropLink();
        server.close();
        System.clearProperty("gateway.host");
        System.clearProperty("gateway.port");
    }
}
