/*
 * Wraps the JCA ciphers for the BLE link: AES in ECB or CBC without padding, raw RSA encryption
 * under a caller-supplied modulus, and recovery of a device identity block from a 256-byte
 * RSA-signed pairing message checked with an embedded public key. The RSA paths reverse byte order
 * on the way in and out, so the device side works with little-endian numbers while Java's
 * BigInteger-based cipher sees big-endian ones. The public methods catch every exception, log it
 * through Timber and return null, so callers must null-check the result.
 */
package com.fenbevex.sealoneble.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fenbevex.sealoneble.services.internal.DeviceInfo;

import timber.log.Timber;

public class CryptoUtils {
    /**
     * Sixteen bytes, one AES block; used as the IV for both CBC directions so each CBC call starts
     * from the same chaining value.
     */
    private final static byte[] zeroIv = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    //for byte->hex string
    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * convert byte-array to hex-string
     *
     * @param bytes input data
     * @return input data as hex string
     */
    public static String toHexString(byte[] bytes) {
        // Null input yields an empty string rather than an exception.
        if (bytes == null)
            return "";

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking removes sign extension: byte -1 becomes 255, giving "FF" instead of an
            // out-of-range index.
            int v = bytes[i] & 0xFF;
            // High nibble first, so 0x3C gives index 3 then 12, producing "3C".
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lint flags Cipher.getInstance with ECB mode, which this helper can select.
     */
    @SuppressLint("GetInstance")
    private static byte[] aesCipher(byte[] key, byte[] input, boolean direction, boolean cbc) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Built for both modes but passed to init only on the CBC branches.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(zeroIv);
        Cipher cipher = Cipher.getInstance(cbc ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding");
        // The key must be 16, 24 or 32 bytes or init throws InvalidKeyException, which each public
        // wrapper turns into a null return.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        if (direction) {
            if (cbc) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            }
        } else {
            if (cbc) {
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
        }
        // With NoPadding, update emits output only for complete 16-byte blocks and the cipher is
        // not finalized, so input is expected to be block-aligned.
        return cipher.update(input);
    }

    /**
     * decrypts data with AES in ECB mode
     *
     * @param key   AES key
     * @param input the data that should be decrypted
     * @return decrypted data
     */
    public static byte[] aesDecryptEcb(byte[] key, byte[] input) {
        try {
            // Any exception from key setup or the cipher is logged and mapped to null below; the
            // same pattern holds for the three wrappers that follow.
            return aesCipher(key, input, false, false);
        } catch (Exception e) {
            Timber.e(e,"failed at message decryption");
        }

        return null;
    }

    public static byte[] aesDecryptCbc(byte[] key, byte[] input) {
        try {
            return aesCipher(key, input, false, true);
        } catch (Exception e) {
            Timber.e(e,"failed at message decryption");
        }

        return null;
    }

    public static byte[] aesEncryptCbc(byte[] key, byte[] input) {
        try {
            return aesCipher(key, input, true, true);
        } catch (Exception e) {
            Timber.e(e,"failed at message encryption");
        }

        return null;
    }

    public static byte[] aesEncryptEcb(byte[] key, byte[] input) {
        try {
            return aesCipher(key, input, true, false);
        } catch (Exception e) {
            Timber.e(e,"failed at message encryption");
        }

        return null;
    }

    /**
     * encrypts a message with RSA using the given modulus
     *
     * @param message data to encrypt, at most 127 bytes
     * @param modulus the module
     * @return encrypted value
     */
    public static byte[] encryptRsa(byte[] message, byte[] modulus) {
        try {
            // the message is zero-padded to 127 bytes

            if (message.length > 127) {
                // Longer input is rejected silently, without logging.
                return null;
            }

            // The message sits at the low end and the rest stays zero, e.g. {01,02} becomes 01 02
            // 00 … 00 (127 bytes).
            byte[] input = new byte[127];
            System.arraycopy(message, 0, input, 0, message.length);

            // Reversing turns the little-endian buffer into the big-endian form the cipher reads,
            // so {01,02} is encrypted as the integer 0x0201.
            input = reverse(input);

            RSAPublicKey publicKey = buildRsaPublicKey(modulus);
            Cipher c = Cipher.getInstance("RSA/NONE/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, publicKey);

            // reverse output
            return reverse(c.doFinal(input));
        } catch (Exception e) {
            Timber.e(e,"encryptRSA failed");
        }

        return null;
    }

    /**
     * Returns a new array, leaving the argument untouched; used to switch between little- and
     * big-endian byte order.
     */
    private static byte[] reverse(byte[] input) {
        byte[] reverse = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            reverse[i] = input[input.length - 1 - i];
        }

        return reverse;
    }

    private static byte[] stripLeadingZeros(byte[] input) {
        // Example: {0,0,5,7} yields {5,7}; an all-zero or empty input yields an empty array.
        for (int i = 0; i < input.length; i++) {
            if (input[i] != 0) {
                byte[] output = new byte[input.length - i];
                System.arraycopy(input, i, output, 0, output.length);
                return output;
            }
        }

        return new byte[]{};
    }

    private static RSAPublicKey buildRsaPublicKey(byte[] modulus) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // F4 is the exponent 65537, so only the modulus varies per device.
        final BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Signum 1 reads the modulus bytes as an unsigned big-endian number, so a high top bit
        // cannot make it negative.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), publicExponent);
        return (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * verifies the signature from bluetooth pairing
     * @param message is data that we expect from the stick
     * @return the extracted chip id, public key and chip type, or null on failure
     */
    public static DeviceInfo verifyAndExtract(byte[] message) {
        // Exactly one 256-byte RSA block is accepted; any other size returns null without logging.
        if (256 != message.length) {
            return null;
        }

        try {
            byte[] input = new byte[256];
            System.arraycopy(message, 0, input, 0, 256);

            // reverse input
            input = reverse(input);

            // An X.509-encoded RSA public key used to check the device's signature.
            byte keyBytes[] = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4TLeHlfYTdUvdXwS9c/sL1qsi9PtjPT3T2GMyoAmINXXgsBubszjGejUeYv83442II8ebJ4egbzgmJ4Qkfepg4iImhX/P8h0DDDHvW3vaACWOp7Q+vipIOVSjctBJLZfKwXKsnRpL9+L40Gc/v7tQySppb8glP1+hEbCNVWRIQ8TlSUNO82zWtOO+UVVu41BV9Yeng3AUBGdGnYQxeAQOZDBRNu1ZvlDemWyTQKDSO6gjW7tzpmcedPdVRFxK96IywQL5FpXHxMQeAkUD8NgqvHCZN4mT9g07fmzTpDxuu3Vv88R4J1Te4sA14ohNESLqccQ6C6L2iSoWOtFnkgUNwIDAQAB", Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) kf.generatePublic(publicKeySpec);

            Cipher c = Cipher.getInstance("RSA/NONE/NoPadding");
            // Decrypting with the public key performs the raw signature check s^e mod n,
            // recovering the signed content.
            c.init(Cipher.DECRYPT_MODE, publicKey);

            // Stripping leading zeros of the big-endian result and reversing yields the
            // little-endian value with only its significant bytes, so its length measures the
            // payload.
            byte[] pubKeyAndId = reverse(stripLeadingZeros(c.doFinal(input)));

            // Fewer than 128 significant bytes cannot hold the 128-byte public key.
            if (pubKeyAndId.length < 128) {
                Timber.e("decrypted RSA package did not contain pub key");
                return null;
            }
            else if (pubKeyAndId.length > 137) {
                Timber.e("seems like someone changed bits, we do not expect more than serial and pub key");
                return null;
            }

            // extend pubKeyAndId to 137 length
            byte[] pubKeyIdChipTypeBytes = new byte[137];
            // Copying into a zero-filled 137-byte buffer restores high-order zeros that stripping
            // removed; e.g. a 130-byte value leaves bytes 130–136 zero, so the last six chip id
            // bytes and the chip type read as 0.
            System.arraycopy(pubKeyAndId, 0, pubKeyIdChipTypeBytes, 0, pubKeyAndId.length);

            byte[] chipPublicKey = new byte[128];
            // Layout: bytes 0–127 public key, 128–135 chip id, 136 chip type.
            System.arraycopy(pubKeyIdChipTypeBytes, 0, chipPublicKey, 0, chipPublicKey.length);

            byte[] chipId = new byte[8];
            System.arraycopy(pubKeyIdChipTypeBytes, 128, chipId, 0, chipId.length);

            byte[] chipType = new byte[1];
            System.arraycopy(pubKeyIdChipTypeBytes, 136, chipType, 0, chipType.length);

            return new DeviceInfo(chipId, chipPublicKey, chipType[0]);
        } catch (Exception e) {
            Timber.e(e,"Error while verifying and extracting data");
        }
        return null;
    }

}
