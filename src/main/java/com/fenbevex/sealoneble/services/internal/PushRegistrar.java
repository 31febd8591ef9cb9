/*
 * Obtains a Firebase Cloud Messaging token on a background thread and registers it with push
 * servers. The constructor starts the token request, and retrieveToken stores the result in the
 * volatile pushToken, with an empty string meaning failure. getEncodedToken starts a new request
 * when it finds that empty value. sendRegistration builds a payload from 82 bytes of server data
 * and the token, Base64-encodes it, and posts it to each server URL in turn until one answers HTTP
 * 200.
 */
package com.fenbevex.sealoneble.services.internal;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.HttpMultipartSender;
import com.fenbevex.sealoneble.utils.Utf8Charsets;

import app.resources.NoSslV3SocketFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class PushRegistrar {

    /**
     * These are tried in array order; a later entry is used only when the earlier one does not
     * return HTTP 200.
     */
    private static final String[] serverUrls = {
            "https://ps1.push-registry.example:5223/PSRegister",
            "https://ps2.push-registry.example:5223/PSRegister"
    };

    private final Context context;
    /**
     * Null until the first request finishes, empty after a failed or timed-out request, and the
     * token otherwise. It is volatile so that the worker thread's write is seen by the calling
     * threads.
     */
    private volatile String pushToken;
    private final NoSslV3SocketFactory transport;

    public PushRegistrar(Context context, NoSslV3SocketFactory transport) {
        this.context = context;
        this.transport = transport;
        Timber.d("Getting FCM Token...");
        requestToken();
    }

    private void requestToken() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> PushRegistrar.this.retrieveToken());
        // the worker thread ends once the token request has run
        executor.shutdown();
    }

    // layout: 18 header bytes, token, SHA-256 of token, last 32 bytes of the server data
    private byte[] buildRegistrationPayload(byte[] serverData, byte[] token) {
        // Only exactly 82 bytes are accepted; bytes 18 to 49 of the input are never copied.
        if (serverData == null || serverData.length != 82) {
            Timber.d("wrong length of push registration payload");
            return null;
        }
        // The size assumes a 32-byte SHA-256 digest; for a 100-byte token it is 18 + 100 + 32 + 32
        // = 182 bytes.
        byte[] payload = new byte[(18 + token.length + 32 + 32)];
        System.arraycopy(serverData, 0, payload, 0, 18);
        System.arraycopy(token, 0, payload, 18, token.length);
        int length = 18 + token.length;
        byte[] sha256 = sha256(token);
        if (sha256 == null) {
            Timber.d("there was an issue calculating the sha256 of the registration token");
            return null;
        }
        System.arraycopy(sha256, 0, payload, length, sha256.length);
        // Offset 50 plus 32 bytes ends exactly at the end of the 82-byte input.
        System.arraycopy(serverData, 50, payload, length + sha256.length, 32);
        Timber.d("successfully created push registration payload");
        return payload;
    }

    private byte[] sha256(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.reset();
            return instance.digest(data);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Could not create a sha256 representation of the Push Token");
            return result;
        }
    }

    private FirebaseApp getFirebaseApp() {
        FirebaseApp firebaseApp;
        try {
            Timber.d("Trying to get instance of FirebaseApp");
            // Uses a named app instance rather than the default one; getInstance throws
            // IllegalStateException when no app by that name exists yet, and that exception starts
            // the initialisation below.
            firebaseApp = FirebaseApp.getInstance(AppConstants.FIREBASE_APP_NAME);
        } catch (IllegalStateException e) {
            Timber.d("No FirebaseApp instance found, initialising..");
            FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId(AppConstants.FIREBASE_APP_ID).setGcmSenderId(AppConstants.GCM_PROJECT_NUMBER).setApiKey(AppConstants.FIREBASE_API_KEY).setProjectId(AppConstants.GCM_SENDER_ID).build();
            firebaseApp = FirebaseApp.initializeApp(this.context, options, AppConstants.FIREBASE_APP_NAME);
        }
        return firebaseApp;
    }

    private void retrieveToken() {
        try {
            this.pushToken = fetchToken();
            Timber.d("Got FCM Token");
        } catch (Exception e) {
            Timber.e(e, "Failed to retrieve FCM Token");
            // Empty rather than null, so getEncodedToken can tell a failed fetch from one that is
            // still in progress.
            this.pushToken = "";
        }
    }

    private String fetchToken() throws InterruptedException, ExecutionException {
        return retrieveTokenFromApp(getFirebaseApp());
    }

    private String retrieveTokenFromApp(FirebaseApp app) throws InterruptedException, ExecutionException {
        Timber.d("Trying to get FCM token id with sender id: %s ", AppConstants.GCM_PROJECT_NUMBER);
        if (app == null) {
            Timber.d("Got a null FirebaseApp");
            return "";
        }
        // The listeners only log; the outcome is read from Tasks.await below.
        Task<String> task = app.get(FirebaseMessaging.class).getToken().addOnCompleteListener(completedTask -> {
            if (!completedTask.isSuccessful()) {
                Timber.e(completedTask.getException(), "Retrieve FCM Token task failed");
            }
        }).addOnCanceledListener(() -> Timber.d("Retrieve FCM Token task was cancelled"));

        String token = null;
        try {
            // Blocks the worker thread for up to 30 seconds. A timeout leaves token null and gives
            // an empty string, while a failed task throws ExecutionException up to retrieveToken.
            token = Tasks.await(task, 30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Timber.d("Retrieve FCM Token task timeout");
        }
        return (token == null || token.isEmpty()) ? "" : token;
    }

    public byte[] getEncodedToken() {
        // Null means the first fetch has not finished, so no retry is started.
        if (this.pushToken == null) {
            Timber.d("PushToken is null");
            return null;
        } else if (this.pushToken.isEmpty()) {
            Timber.d("PushToken is empty. Trying to retrieve it again.");
            // Starts another background fetch but still returns null now; a later call may
            // succeed.
            requestToken();
            return null;
        } else {
            byte[] bytes = this.pushToken.getBytes(Utf8Charsets.getUtf8Charset());
            byte[] sha256 = sha256(bytes);
            byte[] encoded = null;
            if (sha256 != null) {
                // Two zero bytes followed by the token's 32-byte SHA-256, 34 bytes in all.
                encoded = new byte[(sha256.length + 2)];
                encoded[0] = 0;
                encoded[1] = 0;
                System.arraycopy(sha256, 0, encoded, 2, sha256.length);
            }
            return encoded;
        }
    }

    public void sendRegistration(byte[] serverData) {
        // pushToken must already be non-null here, set by a finished fetch; the raw UTF-8 token
        // goes into the payload, not its hash.
        byte[] payload = buildRegistrationPayload(serverData, this.pushToken.getBytes(Utf8Charsets.getUtf8Charset()));
        if (payload != null) {
            // Base64.DEFAULT inserts line breaks into long output.
            String encodedPayload = new String(Base64.encode(payload, Base64.DEFAULT));
            // Returns after the first HTTP 200; if every server fails, the method ends with only
            // log lines.
            for (String url : serverUrls) {
                int responseCode = HttpMultipartSender.INSTANCE.postMultipart(this.context, this.transport, encodedPayload, url);
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    Timber.d("PUSH, token sent");
                    return;
                } else {
                    Timber.d("PUSH, failed to send token");
                }
            }
        }
    }
}
