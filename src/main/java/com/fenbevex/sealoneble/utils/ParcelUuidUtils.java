/*
 * Turns service UUID bytes from an advertisement into a ParcelUuid; 16-byte forms are read with
 * reversed byte order, and 2- or 4-byte forms are added into the base UUID.
 */
package com.fenbevex.sealoneble.utils;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Service UUIDs as they appear in advertisement data: 2, 4 or 16 bytes, little-endian. The short
 * forms are offsets into the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB.
 */
public final class ParcelUuidUtils {

    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private ParcelUuidUtils() {
    }

    public static ParcelUuid fromBytes(byte[] uuidBytes) {
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian, so the high 8 bytes sit at offset 8 and the low ones at offset 0.
            long msb = buf.getLong(8);
            long lsb = buf.getLong(0);
            return new ParcelUuid(new UUID(msb, lsb));
        }

        long shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8);
        if (length == 4) {
            // The long cast keeps a top byte of 0x80 or more from sign-extending.
            shortUuid |= ((uuidBytes[2] & 0xFF) << 16) | ((long) (uuidBytes[3] & 0xFF) << 24);
        }
        // The base's top 32 bits are zero, so this sets them: {0x0D, 0x18} gives 0x180D and
        // 0000180D-0000-1000-8000-00805F9B34FB.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getLeastSignificantBits();
        return new ParcelUuid(new UUID(msb, lsb));
    }
}
