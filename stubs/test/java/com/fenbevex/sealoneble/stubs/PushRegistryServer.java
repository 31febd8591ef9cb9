// Stand-in for the push registry servers (https://psN.push-registry.example:5223/PSRegister) that
// PushRegistrar posts the push registration to: a loopback HTTPS server that records each POST's
// body and answers every request with a set status.
package com.fenbevex.sealoneble.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Accepts one TLS connection at a time on a daemon thread, reads the request head until the blank
 * line, reads a body only by Content-Length, keeps POST bodies in posts, replies with the current
 * status and an empty body, then closes the connection.
 */
public final class PushRegistryServer implements Closeable {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public volatile int status;
    private final ServerSocket server;

    public PushRegistryServer(SSLContext tls, String address, int port, int status) throws IOException {
        this.status = status;
        server = tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread thread = new Thread(this::serve, "push-registry-" + address);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                String head = readHead(in);
                int length = 0;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = in.readNBytes(length);
                if (head.startsWith("POST ")) {
                    posts.add(new String(body, StandardCharsets.UTF_8));
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + " Status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // a failed exchange is the client's to see; keep serving
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) {
                return text;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
