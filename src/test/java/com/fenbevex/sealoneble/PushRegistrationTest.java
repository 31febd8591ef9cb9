/*
 * Checks the push registration path. The registrar's encoded token must be two zero bytes followed
 * by the SHA-256 of the Firebase token. The registration body must combine slices of the key's
 * 82-byte answer with the token and its hash. Both tests swap the global HTTPS socket factory for
 * one built from a bundled PKCS12 store, so the local PushRegistryServer instances are accepted,
 * and restore it in finally. The first test calls sendRegistration directly against two local
 * servers, with the first failing; the second lets a FakeBleKey and GatewayServer drive the whole
 * flow from the app's start.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenbevex.sealoneble.services.internal.PushRegistrar;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.stubs.GatewayServer;
import com.fenbevex.sealoneble.stubs.PushRegistryServer;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's PushRegistrar fetches the push token at start and posts the registration built from it
 * and the key's answer to the first registry server that answers 200 (hosts: push-registry.hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /**
     * The registrar posts a multipart body that wraps a base64 payload between this fixed part
     * header and SUFFIX. registration() strips both.
     */
    private static final String PREFIX = "--*S1*\r\nContent-Disposition: form-data; name=\"S1GCM\"\r\n\r\n";
    private static final String SUFFIX = "\r\n--*S1*--\r\n";

    /** The registry certificate (SANs ps1/ps2.push-registry.example) as key and sole trust anchor. */
    private static SSLContext tls() throws Exception {
        // One store and one password give the servers their key material and the client its trust
        // anchors, so a single context works on both ends.
        char[] password = "push-registry".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = PushRegistrationTest.class.getResourceAsStream("/push-registry.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the SSLContext use its default source.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    private static byte[] registration(String post) {
        // The whole post goes into the failure message, so a wrong framing shows exactly what was
        // sent.
        assertTrue(post, post.startsWith(PREFIX) && post.endsWith(SUFFIX));
        // The MIME decoder tolerates line breaks inside the base64 text.
        return Base64.getMimeDecoder().decode(post.substring(PREFIX.length(), post.length() - SUFFIX.length()));
    }

    @Test
    public void tokenAtStartAndFallBackToSecondRegistry() throws Exception {
        PushRegistrar registrar = ((FenbeVexLeApp) AppHost.app()).appContainer.getPushRegistrar();
        byte[] encoded = null;
        // Polls up to 100 times at 50 ms intervals, about 5 s in all, for the token fetch the app
        // starts on its own. The assignment inside the condition ends the loop as soon as a token
        // appears.
        for (int i = 0; i < 100 && (encoded = registrar.getEncodedToken()) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("token fetched at start", encoded);
        byte[] token = FirebaseApp.getInstance(AppConstants.FIREBASE_APP_NAME).get(FirebaseMessaging.class)
                .getToken().getResult().getBytes(StandardCharsets.UTF_8);
        byte[] tokenHash = MessageDigest.getInstance("SHA-256").digest(token);
        byte[] twoZeros = new byte[2];
        // The expected encoded token is 2 + 32 = 34 bytes: two zero bytes, then the 32-byte hash.
        assertArrayEquals(concat(twoZeros, tokenHash), encoded);

        // Filling the answer with the values 1..82 makes each byte's origin visible. The expected
        // body is the answer values 1..18, then the token and its 32-byte hash, then values
        // 51..82. The 32 answer bytes at indices 18..49 do not appear; the token and hash sit in
        // their place.
        byte[] answer = new byte[82];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) (i + 1);
        }
        byte[] expected = concat(Arrays.copyOfRange(answer, 0, 18), token, tokenHash,
                Arrays.copyOfRange(answer, 50, 82));

        SSLContext tls = tls();
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection's default factory is process-wide, so it must be restored in finally.
        // Otherwise later tests would keep this trust store.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Two servers listen on distinct loopback addresses on the same port, and both answer 200
        // unless told otherwise.
        try (PushRegistryServer ps1 = new PushRegistryServer(tls, "127.0.0.1", 5223, 200);
             PushRegistryServer ps2 = new PushRegistryServer(tls, "127.0.0.2", 5223, 200)) {
            // The first registry now answers 503, so the registrar must fall back to the second.
            // Each server records one post, and only the second server's post is checked for
            // content.
            ps1.status = 503;
            registrar.sendRegistration(answer);
            assertEquals(1, ps1.posts.size());
            assertEquals(1, ps2.posts.size());
            assertArrayEquals(expected, registration(ps2.posts.get(0)));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }

    /** From the app's start: the key's answer to the push token ends in one POST at the first registry. */
    @Test
    public void keysPushAnswerIsPostedToTheRegistry() throws Exception {
        SSLContext tls = tls();
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try (GatewayServer gateway = new GatewayServer().start();
             PushRegistryServer ps1 = new PushRegistryServer(tls, "127.0.0.1", 5223, 200)) {
            // ReconnectTest.start stores the key, starts the app and waits for the encoded push
            // token. Only then does the key's answer lead to a registration post.
            ReconnectTest.start(new FakeBleKey(ReconnectTest.ADDRESS, "8300", 302).install());
            AppHost.idleUntil(() -> ps1.posts.size() == 1);
            // the gateway's first line is the key's answer, as the app received it
            byte[] answer = Base64.getMimeDecoder().decode(gateway.nextLine(10000));
            assertEquals(82, answer.length);
            byte[] token = FirebaseApp.getInstance(AppConstants.FIREBASE_APP_NAME).get(FirebaseMessaging.class)
                    .getToken().getResult().getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(concat(Arrays.copyOfRange(answer, 0, 18), token,
                    MessageDigest.getInstance("SHA-256").digest(token), Arrays.copyOfRange(answer, 50, 82)),
                    registration(ps1.posts.get(0)));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            // Also ends the activity and service that ReconnectTest.start created, which would
            // otherwise outlive the test.
            ReconnectTest.stopApp();
        }
    }

    /**
     * Joins the arrays in argument order. A call with no arguments gives an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
