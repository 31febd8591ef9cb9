/*
 * Byte constants for the commands sent to the device. BleRequestFactory uses each one as a whole
 * request or as the prefix of one. The arrays go into requests by reference, because
 * BleRequestBuilder stores the payload it is given, so changing an element would change every
 * later request built from that constant.
 */
package com.fenbevex.sealoneble.services;

class BleCommandBytes {

    public static final byte[] GATEWAY_QUERY = new byte[]{
            (byte) 0xfc
    };

    public static final byte[] GATEWAY_CONNECTED = new byte[]{
            (byte) 0xf2, (byte) 0x01
    };

    public static final byte[] GATEWAY_DISCONNECTED = new byte[]{
            (byte) 0xf2, (byte) 0x02
    };

    public static final byte[] FIRMWARE_VERSION = new byte[]{
            (byte) 0xfb
    };

    public static final byte[] FIRMWARE_UPDATE_MODE = new byte[]{
            (byte) 0xfa
    };

    public static final byte[] CERT = new byte[]{
            (byte) 0xf1
    };

    public static final byte[] commandBytesG = new byte[]{
            (byte) 0xf3, 0x06, 0x00, 0x0c, 0x00, (byte) 0x90, 0x01, 0x00, 0x00
    };

    public static final byte[] SESSION_NONCE = new byte[]{
            (byte) 0xee
    };

    public static final byte[] DEVICE_CERTIFICATE = new byte[]{
            (byte) 0xef
    };
    public static final byte[] LONG_TERM_KEY = new byte[]{
            (byte) 0xed
    };
    public static final byte[] STATUS = new byte[]{
            (byte) 0xeb
    };
    public static final byte[] commandBytesL = new byte[]{
            (byte) 0xea
    };
    public static final byte[] STOP = new byte[]{
            (byte) 0xf7
    };
    public static final byte[] FIRMWARE_CRC = new byte[]{
            (byte) 0xf8
    };
    public static final byte[] ENROLLMENT_STATUS = new byte[]{
            (byte) 0xe8
    };
    /**
     * Must stay one byte long. createFirmwareUpdatePositionRequest copies exactly one byte of it
     * and puts the payload at offset 1.
     */
    public static final byte[] FIRMWARE_UPDATE_POSITION = new byte[]{
            (byte) 0xe7
    };
    /**
     * Starts the RSA key block, like every block the app encrypts ("SEAL1").
     */
    public static final byte[] KEY_BLOCK_PREFIX = new byte[]{
            'S', 'E', 'A', 'L', '1'
    };
    /**
     * Starts the push token payload; 0xe9 is free among the command bytes.
     */
    public static final byte[] PUSH_TOKEN_PREFIX = new byte[]{
            (byte) 0xe9
    };
}
