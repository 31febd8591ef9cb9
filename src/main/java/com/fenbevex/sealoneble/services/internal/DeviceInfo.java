/*
 * Holds what a device reported about itself: a chip id, a public key and a one-byte type code,
 * which is turned into a BleDeviceType once, during construction, and never changed after that.
 */
package com.fenbevex.sealoneble.services.internal;

import com.fenbevex.sealoneble.utils.BleDeviceType;

public class DeviceInfo {

    /**
     * Never null, because the default branch assigns UNKNOWN to any unmatched code.
     */
    private final BleDeviceType deviceType;
    private final byte[] publicKey;
    private final byte[] chipId;

    /**
     * Codes 1–3 select the 8300 colour variants; any other code yields UNKNOWN. The chip id and
     * public key arrays are kept by reference.
     */
    public DeviceInfo(byte[] chipId, byte[] publicKey, byte typeCode) {
        this.chipId = chipId;
        this.publicKey = publicKey;

        // The switch compares signed byte values, so a code such as 0x81 reads as negative and
        // falls through to UNKNOWN.
        BleDeviceType type;
        switch (typeCode) {
            case 1:
                type = BleDeviceType.BLE_8300_BLACK;
                break;
            case 2:
                type = BleDeviceType.BLE_8300_RED;
                break;
            case 3:
                type = BleDeviceType.BLE_8300_GOLD;
                break;
            default:
                type = BleDeviceType.UNKNOWN;
                break;
        }
        this.deviceType = type;
    }

    public BleDeviceType getDeviceType() { return deviceType; }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getChipId() {
        return chipId;
    }
}
