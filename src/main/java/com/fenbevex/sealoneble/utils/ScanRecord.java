/*
 * Parses a raw Bluetooth LE advertising payload into flags, service UUIDs, service data keyed by
 * 16-bit UUID, manufacturer-specific data, TX power and local name. parse walks the payload as a
 * sequence of length-type-value structures, fills local collections, and hands them to the private
 * constructor; parseServiceUuid and copyBytes do the slicing. Only the manufacturer data and the
 * toString summary are exposed. A malformed payload is logged and yields an empty record instead
 * of an exception.
 */
package com.fenbevex.sealoneble.utils;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Represents a scan record from Bluetooth LE scan.
 */
public final class ScanRecord {

    // Advertising data types.
    private final static int DATA_TYPE_FLAGS = 0x01;
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private final static int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private final static int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private final static int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private final static int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private final static int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    // Flags of the advertising data.
    private final int advertiseFlags;

    /**
     * Null when the payload lists no UUIDs, never an empty list.
     */
    private final List<ParcelUuid> serviceUuids;

    // Manufacturer specific data.
    private final byte[] manufacturerData;

    // Service data, by service UUID.
    private final Map<ParcelUuid, byte[]> serviceData;

    // Transmission power level.
    private final int txPowerLevel;

    // Local name of the Bluetooth LE device.
    private final String deviceName;

    private ScanRecord(List<ParcelUuid> serviceUuids, byte[] manufacturerData,
                       Map<ParcelUuid, byte[]> serviceData, int advertiseFlags, int txPowerLevel,
                       String localName) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Throws IndexOutOfBoundsException when index + length runs past the source and
     * NegativeArraySizeException for a negative length; parse relies on its catch blocks for both.
     */
    private static byte[] copyBytes(byte[] source, int index, int length)
    {
        byte[] bytes = new byte[length];
        System.arraycopy(source, index, bytes, 0, length);
        return bytes;
    }

    /**
     * Parse scan record bytes to {@link ScanRecord}.
     */
    public static ScanRecord parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        // Defaults for absent fields: flags -1, TX power Integer.MIN_VALUE, name null, and
        // manufacturer data an empty array.
        int currentPos = 0;
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        byte[] manufacturerData = new byte[0];
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        int txPowerLevel = Integer.MIN_VALUE;
        String localName = null;

        try
        {
            // For bytes 02 01 06 03 FF AA BB: the length 2 drops to 1 after the type byte, type 01
            // sets the flags to 6, and currentPos moves to 3. The next length 3 gives type FF and
            // the two bytes AA BB as manufacturer data, leaving currentPos at 7, the end.
            while (currentPos < scanRecord.length)
            {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the significant data, so any trailing zero padding is
                // skipped.
                if (length == 0)
                {
                    break;
                }
                // The length byte counts the type byte, so subtracting one leaves the data length.
                length--;

                // first byte is type.
                int fieldType = scanRecord[currentPos++] & 0xFF;

                switch (fieldType)
                {
                    case DATA_TYPE_FLAGS:
                        // Only the first data byte is read; any extra bytes are skipped by the
                        // currentPos += length step below.
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, length, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, length, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, length, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    {
                        // new String without a charset uses the platform default, which is UTF-8
                        // on Android.
                        localName = new String(copyBytes(scanRecord, currentPos, length));
                    }
                    break;
                    case DATA_TYPE_TX_POWER_LEVEL:
                        // Read as a signed byte, unlike the masked reads above, so 0xF4 gives -12.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case DATA_TYPE_SERVICE_DATA_16_BIT:
                    {
                        // The first two bytes of the service data are the service data UUID.
                        // The rest bytes are service data.
                        int serviceUuidLength = 2;
                        byte[] serviceDataUuidBytes = copyBytes(scanRecord, currentPos, serviceUuidLength);
                        ParcelUuid serviceDataUuid = ParcelUuidUtils.fromBytes(serviceDataUuidBytes);

                        // With a data length of 5, the UUID takes 2 bytes and the service data the
                        // remaining 3.
                        byte[] serviceDataArray = copyBytes(scanRecord, currentPos + serviceUuidLength, length - serviceUuidLength);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                    }
                    break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    {
                        try
                        {
                            // This inner catch leaves manufacturerData unchanged. currentPos +=
                            // length then runs past the array, so the loop ends and the fields
                            // parsed so far are still returned.
                            manufacturerData = copyBytes(scanRecord, currentPos, length);
                        } catch (Exception e)
                        {
                            Timber.e(e, "Error extracting manufacturerData bytes");
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Advances past the data whatever the type, so unknown types are skipped.
                currentPos += length;
            }

            // Turns an empty UUID list into null.
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids,
                    manufacturerData, serviceData, advertiseFlag, txPowerLevel,
                    localName);
        } catch (Exception e)
        {
            // Unlike a successful parse, this record holds null manufacturer data, not an empty
            // array, so getManufacturerData returns null.
            Timber.e(e, "unable to parse scan record: %s", Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record
            return new ScanRecord(null, null, null, -1, Integer.MIN_VALUE, null);
        }
    }

    /**
     * Cuts length bytes into UUIDs of uuidLength bytes each, so length 4 with uuidLength 2 yields
     * two 16-bit UUIDs. length must be a multiple of uuidLength for the slices to line up with the
     * structure.
     */
    private static void parseServiceUuid(byte[] scanRecord, int currentPos, int length, int uuidLength, List<ParcelUuid> serviceUuids)
    {
        while (length > 0)
        {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(ParcelUuidUtils.fromBytes(uuidBytes));
            length -= uuidLength;
            currentPos += uuidLength;
        }
    }

    public byte[] getManufacturerData()
    {
        return manufacturerData;
    }

    @Override
    public String toString()
    {
        return "ScanRecord [mAdvertiseFlags=" + advertiseFlags + ", mServiceUuids=" + serviceUuids
                + ", mManufacturerSpecificData=" + CryptoUtils.toHexString(manufacturerData)
                + ", mServiceData=" + ByteArrayUtils.stringifyMap(serviceData)
                + ", mTxPowerLevel=" + txPowerLevel + ", mDeviceName=" + deviceName + "]";
    }
}
