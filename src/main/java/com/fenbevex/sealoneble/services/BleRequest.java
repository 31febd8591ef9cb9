/*
 * One command frame together with the reply handling it needs: whether a reply is expected,
 * whether the request is secure, and whether the reply is decrypted and with which header. The
 * callback passed in receives the reply bytes. Requests are built only through BleRequestBuilder,
 * and BleRequestFactory provides one creator per command. All fields are final, so a built request
 * cannot change.
 */
package com.fenbevex.sealoneble.services;

import timber.log.Timber;

public class BleRequest {
    /**
     * The array passed to the builder is stored as is, so it is shared with its source, such as a
     * BleCommandBytes constant.
     */
    private final byte[] payload;
    private final boolean responseExpected;
    private final boolean responseEncrypted;
    private final boolean secure;
    /**
     * Zero means no header. Any other value makes shouldDecrypt true unless skipEncryption is set.
     */
    private final byte responseHeader;
    private final boolean skipEncryption;
    private final BleRequestFactory.CompletionCallback completionCallback;

    private BleRequest(BleRequestBuilder builder) {
        payload = builder.payload;
        responseExpected = builder.responseExpected;
        responseEncrypted = builder.responseEncrypted;
        secure = builder.secure;
        responseHeader = builder.responseHeader;
        skipEncryption = builder.skipEncryption;
        completionCallback = builder.completionCallback;
    }

    public boolean shouldDecrypt() {
        Timber.d("mIsResponseEncrypted:" + responseEncrypted + "  mResponseHeader:" + responseHeader);
        // A response is decrypted when it is flagged encrypted or has a nonzero header, unless
        // skipEncryption is set. createSecureRequest therefore gives false, and
        // createDeviceCertificateRequest with header 0x05 gives true.
        return (responseEncrypted || responseHeader != 0x00) && !skipEncryption;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getResponseHeader() {
        return responseHeader;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isResponseEncrypted() {
        return responseEncrypted;
    }

    /**
     * The reply reaches the callback unchanged.
     */
    public void complete(byte[] data) {
        if (completionCallback!=null) {
            completionCallback.onComplete(data);
        }else{
            Timber.e("Tried to execute onComplete on null mCompletionCallback");
        }
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public static class BleRequestBuilder {
        private final byte[] payload;
        private final BleRequestFactory.CompletionCallback completionCallback;
        private boolean responseExpected = false;
        private boolean responseEncrypted = false;
        private boolean secure = false;
        private boolean skipEncryption = false;
        /**
         * All flags default to false and the header to 0 until a setter changes them.
         */
        private byte responseHeader = 0;

        /**
         * Throws IllegalArgumentException for a null or zero-length payload or a null callback, so
         * every built request has both.
         */
        public BleRequestBuilder(byte[] payload, BleRequestFactory.CompletionCallback completionCallback) {

            if (payload == null || payload.length == 0 || completionCallback == null) {
                throw new IllegalArgumentException("Payload or completionCallback should not be null");
            }

            this.payload = payload;
            this.completionCallback = completionCallback;
        }

        /**
         * The builder's fields are copied into the new request, so later setter calls do not
         * affect a request already built.
         */
        public BleRequest build() {
            return new BleRequest(this);
        }

        public BleRequestBuilder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public BleRequestBuilder setSkipEncryption(boolean skipEncryption) {
            this.skipEncryption = skipEncryption;
            return this;
        }

        public BleRequestBuilder setResponseEncrypted(boolean responseEncrypted) {
            this.responseEncrypted = responseEncrypted;
            return this;
        }

        public BleRequestBuilder setResponseHeader(byte responseHeader) {
            this.responseHeader = responseHeader;
            return this;
        }

        public BleRequestBuilder setResponseExpected(boolean responseExpected) {
            this.responseExpected = responseExpected;
            return this;
        }
    }
}
