package com.fenbevex.sealoneble.services;

/**
 * Command frames written to the device. BleRequest keeps payload arrays by reference, so these
 * public arrays are shared by every request built from them. Writing into one changes all later
 * requests.
 */
class BleCommandBytes {

    public static final byte[] commandBytesA = new byte[]{
            (byte) 0xfc
    };

    public static final byte[] commandBytesB = new byte[]{
            (byte) 0xf2, (byte) 0x01
    };

    public static final byte[] commandBytesC = new byte[]{
            (byte) 0xf2, (byte) 0x02
    };

    public static final byte[] commandBytesD = new byte[]{
            (byte) 0xfb
    };

    public static final byte[] commandBytesE = new byte[]{
            (byte) 0xfa
    };

    public static final byte[] commandBytesF = new byte[]{
            (byte) 0xf1
    };

    public static final byte[] commandBytesG = new byte[]{
            (byte) 0xf3, 0x06, 0x00, 0x0c, 0x00, (byte) 0x90, 0x01, 0x00, 0x00
    };

    public static final byte[] commandBytesH = new byte[]{
            (byte) 0xee
    };

    public static final byte[] commandBytesI = new byte[]{
            (byte) 0xef
    };
    public static final byte[] commandBytesJ = new byte[]{
            (byte) 0xed
    };
    public static final byte[] commandBytesK = new byte[]{
            (byte) 0xeb
    };
    public static final byte[] commandBytesL = new byte[]{
            (byte) 0xea
    };
    public static final byte[] commandBytesM = new byte[]{
            (byte) 0xf7
    };
    public static final byte[] commandBytesN = new byte[]{
            (byte) 0xf8
    };
    public static final byte[] commandBytesO = new byte[]{
            (byte) 0xe8
    };
    public static final byte[] commandBytesP = new byte[]{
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
