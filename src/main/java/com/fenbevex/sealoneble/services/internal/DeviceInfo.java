package com.fenbevex.sealoneble.services.internal;

import com.fenbevex.sealoneble.utils.BleDeviceType;

public class DeviceInfo {

    private final BleDeviceType deviceType;
    private final byte[] payload;
    private final byte[] header;

    /**
     * Codes 1–3 select the 8300 colour variants; any other code yields UNKNOWN. The header and
     * payload arrays are kept by reference.
     */
    public DeviceInfo(byte[] header, byte[] payload, byte typeCode) {
        this.header = header;
        this.payload = payload;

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

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getHeader() {
        return header;
    }
}
