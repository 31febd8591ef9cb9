package com.fenbevex.sealoneble.services;

/**
 * Each factory fixes the request flags. Fixed commands reuse the shared BleCommandBytes arrays.
 */
public class BleRequestFactory {

    public static BleRequest createAuthRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesB, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createNonceRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesC, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createCertRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesF, callback)
                .setResponseExpected(true)
                .build();
    }

    /**
     * Marked secure, but no response is expected.
     */
    public static BleRequest createEncryptedRequest(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setSecure(true)
                .build();
    }

    /**
     * No response is expected. Header 0x05 still makes shouldDecrypt true.
     */
    public static BleRequest createRebootRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesI, callback)
                .setResponseHeader((byte) 0x05)
                .build();
    }

    public static BleRequest createStopRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesM, callback)
                .setResponseExpected(true)
                .build();
    }

    /**
     * skipEncryption makes shouldDecrypt false despite the encrypted flag.
     */
    public static BleRequest createSecureRequest(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setResponseEncrypted(true)
                .setResponseExpected(true)
                .setSecure(true)
                .setSkipEncryption(true)
                .build();
    }

    public static BleRequest createEncryptedPayload(byte[] payload, CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(payload, callback)
                .setResponseEncrypted(true)
                .setResponseExpected(true)
                .setSecure(true)
                .build();
    }

    public static BleRequest createFirmwareUpdateModeRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesE, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createVersionRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesD, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    public static BleRequest createPrefixedPayload(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.commandBytesP.length + payload.length];

        // Copies exactly one prefix byte and puts the payload at offset 1, so this relies on
        // commandBytesP being one byte long. Payload {0x01, 0x02} gives a 3-byte frame. A null
        // payload throws before the builder runs.
        System.arraycopy(BleCommandBytes.commandBytesP, 0, full, 0, 1);
        System.arraycopy(payload, 0, full, 1, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createFirmwareCrcRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesN, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    /**
     * The frame is prefix plus payload. No response is expected, and header 0x06 makes
     * shouldDecrypt true.
     */
    public static BleRequest createHeaderRequest(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.commandBytesH.length + payload.length];

        System.arraycopy(BleCommandBytes.commandBytesH, 0, full, 0, BleCommandBytes.commandBytesH.length);
        System.arraycopy(payload, 0, full, BleCommandBytes.commandBytesH.length, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseHeader((byte) 0x06)
                .build();
    }

    /**
     * Same layout as the header request, with header 0x04 and the secure flag set.
     */
    public static BleRequest createPrefixedRequest(byte[] payload, CompletionCallback callback) {
        byte[] full = new byte[BleCommandBytes.commandBytesJ.length + payload.length];

        System.arraycopy(BleCommandBytes.commandBytesJ, 0, full, 0, BleCommandBytes.commandBytesJ.length);
        System.arraycopy(payload, 0, full, BleCommandBytes.commandBytesJ.length, payload.length);

        return new BleRequest.BleRequestBuilder(full, callback)
                .setResponseHeader((byte) 0x04)
                .setSecure(true)
                .build();
    }

    public static BleRequest createReadyRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesA, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    /**
     * The only factory that sets a header and also expects a response; header 0x07 makes
     * shouldDecrypt true.
     */
    public static BleRequest createStatusRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesK, callback)
                .setResponseHeader((byte) 0x07)
                .setResponseExpected(true)
                .build();
    }

    public static BleRequest createInfoRequest(CompletionCallback callback) {
        return new BleRequest.BleRequestBuilder(BleCommandBytes.commandBytesO, callback)
                .setResponseExpected(true)
                .setResponseEncrypted(true)
                .build();
    }

    public interface CompletionCallback {
        void onComplete(byte[] response);
    }
}
