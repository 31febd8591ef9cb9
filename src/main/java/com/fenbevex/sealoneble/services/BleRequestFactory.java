/*
 * Builds each BleRequest from a BleCommandBytes prefix and a fixed set of flags. Prefixed commands
 * prepend the command byte to the caller's payload. The chosen flags control how the reply is
 * handled: whether one is expected, and whether shouldDecrypt applies through the encrypted flag,
 * a nonzero header or skipEncryption.
 */
package com.fenbevex.sealoneble.services;

public class BleRequestFactory {

    /**
     * A plain command whose reply is expected and is not decrypted, because no header or encrypted
     * flag is set. createGatewayDisconnectedRequest and createStopRequest follow the same pattern.
     */
    public static BleRequest createGatewayConnectedRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.GATEWAY_CONNECTED, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createGatewayDisconnectedRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.GATEWAY_DISCONNECTED, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createCertRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.CERT, callback)
                .setResponseExpected(true)
                .build();
    }

    /**
     * Marked secure but expects no reply, so shouldDecrypt stays false.
     */
    public static BleRequest createEncryptedRequest(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setSecure(true)
                .build();
    }

    public static BleRequest createDeviceCertificateRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.DEVICE_CERTIFICATE, callback)
                .setResponseHeader((byte) 0x05)
                .build();
    }

    public static BleRequest createStopRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.STOP, callback)
                .setResponseExpected(true)
                .build();
    }

    /**
     * Flagged encrypted but with skipEncryption set, so shouldDecrypt returns false and the reply
     * reaches the callback as received.
     */
    public static BleRequest createSecureRequest(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setResponseEncrypted(true)
                .setResponseExpected(true)
                .setSecure(true)
                .setSkipEncryption(true)
                .build();
    }

    /**
     * Same flags as createSecureRequest without skipEncryption, so shouldDecrypt returns true for
     * its reply.
     */
    public static BleRequest createEncryptedPayload(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setResponseEncrypted(true)
                .setResponseExpected(true)
                .setSecure(true)
                .build();
    }

    public static BleRequest createFirmwareUpdateModeRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.FIRMWARE_UPDATE_MODE, callback)
                .setResponseExpected(true)
                .build();
    }

    /**
     * Only the encrypted flag decides decryption here, because the header stays 0. The CRC,
     * gateway query and enrollment status requests are built the same way.
     */
    public static BleRequest createVersionRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.FIRMWARE_VERSION, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    public static BleRequest createFirmwareUpdatePositionRequest(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.FIRMWARE_UPDATE_POSITION.length + payload.length];

        // Copies exactly one prefix byte and puts the payload at offset 1, so this relies on
        // FIRMWARE_UPDATE_POSITION being one byte long. Payload {0x01, 0x02} gives a 3-byte
        // frame. A null payload throws before the builder runs.
        System.arraycopy(BleCommandBytes.FIRMWARE_UPDATE_POSITION, 0, full, 0, 1);
        System.arraycopy(payload, 0, full, 1, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createFirmwareCrcRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.FIRMWARE_CRC, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    /**
     * Command byte first, then the payload. For example, a 16-byte payload gives a 17-byte frame
     * starting with the SESSION_NONCE byte. A null payload throws NullPointerException when the
     * array is sized.
     */
    public static BleRequest createSessionNonceRequest(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.SESSION_NONCE.length + payload.length];

        System.arraycopy(BleCommandBytes.SESSION_NONCE, 0, full, 0, BleCommandBytes.SESSION_NONCE.length);
        System.arraycopy(payload, 0, full, BleCommandBytes.SESSION_NONCE.length, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseHeader((byte) 0x06)
                .build();
    }

    /**
     * Same layout as the session nonce request, with header 0x04 and the secure flag set.
     */
    public static BleRequest createLongTermKeyRequest(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.LONG_TERM_KEY.length + payload.length];

        System.arraycopy(BleCommandBytes.LONG_TERM_KEY, 0, full, 0, BleCommandBytes.LONG_TERM_KEY.length);
        System.arraycopy(payload, 0, full, BleCommandBytes.LONG_TERM_KEY.length, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseHeader((byte) 0x04)
                .setSecure(true)
                .build();
    }

    public static BleRequest createGatewayQueryRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.GATEWAY_QUERY, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    /**
     * Header 0x07 makes shouldDecrypt true, and the expected-reply flag is set as well.
     */
    public static BleRequest createStatusRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.STATUS, callback)
                .setResponseHeader((byte) 0x07)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createEnrollmentStatusRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.ENROLLMENT_STATUS, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    /**
     * Implemented by callers and invoked through BleRequest.complete with the reply bytes.
     */
    public interface CompletionCallback {
        void onComplete(byte[] response);
    }
}
