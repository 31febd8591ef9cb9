/*
 * Persists per-device data in separate SharedPreferences files, each keyed by the device's MAC
 * address: device type, key, network id mapping, name, coupling time, last-use time and a denied
 * update version. One general file holds a zoom flag. Every write uses apply, so memory is updated
 * at once and disk is written asynchronously. Saving a name also stamps the coupling time. The
 * keys file serves as the list of saved devices, and getSavedDevices, getRemoteDevices,
 * getKeyCount and hasKeys all read its key set.
 */
package com.fenbevex.sealoneble.services.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.DeviceStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SobsaPreferences {

    /**
     * These file names locate data already stored on devices; renaming one loses what users saved
     * there.
     */
    private static SharedPreferences getDeviceTypePreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_colors", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getCouplingPreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_coupling_times", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getKeyPreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_keys", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getIdMappingPreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_id_mappings", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getNamePreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_names", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUpdateDenialPreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_update_denial", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUsageTimePreferences(Context context) {
        return context.getSharedPreferences("sobsa_preferences_usage_times", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getGeneralPreferences(Context context) {
        return context.getSharedPreferences("sobsa_general", Context.MODE_PRIVATE);
    }

    public static void saveDeviceType(Context context, BleDeviceType deviceType, String mac_address) {
        String name = getName(context, mac_address);
        // A stored name containing 7300 overrides the passed type. With no saved name, getName
        // returns an empty string and the passed type is kept, so saveName has to run first for
        // the override to apply.
        if (name.contains("7300")) {
            deviceType = BleDeviceType.BLE_7300;
        }
        SharedPreferences.Editor editor = getDeviceTypePreferences(context).edit();
        // Stored as the enum's toString and read back through BleDeviceType.fromName in
        // getDeviceType.
        editor.putString(mac_address, deviceType.toString());
        editor.apply();
    }

    public static void recordUsageTime(Context context, String mac_address) {
        SharedPreferences.Editor editor = getUsageTimePreferences(context).edit();
        // Milliseconds since the epoch; getMostRecentlyUsed picks the largest of these values.
        editor.putLong(mac_address, System.currentTimeMillis());
        editor.apply();
    }

    public static void saveKey(Context context, byte[] key, String mac_address) {
        SharedPreferences.Editor editor = getKeyPreferences(context).edit();
        // DEFAULT may insert line breaks; getKey decodes with the same flag, which accepts them.
        String encodedKey = Base64.encodeToString(key, Base64.DEFAULT);
        editor.putString(mac_address, encodedKey);
        editor.apply();
    }

    public static void saveIdMapping(Context context, String networkId, String mac_address) {
        SharedPreferences.Editor editor = getIdMappingPreferences(context).edit();
        editor.putString(mac_address, networkId);
        editor.apply();
    }

    public static void saveName(Context context, String name, String mac_address) {
        SharedPreferences.Editor editor = getNamePreferences(context).edit();
        editor.putString(mac_address, name);
        editor.apply();
        // Every save of a name, including a rename, resets the coupling time to now.
        recordCouplingTime(context, mac_address);
    }

    public static void setZoomEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor edit = getGeneralPreferences(context).edit();
        edit.putBoolean("ZOOM_KEY", enabled);
        edit.apply();
    }

    public static void saveUpdateDenial(Context context, String mac_address, String version) {
        SharedPreferences.Editor editor = getUpdateDenialPreferences(context).edit();
        editor.putString(mac_address, version);
        editor.apply();
    }

    public static boolean hasKeys(Context context) {
        return getKeyCount(context) > 0;
    }

    public static void removeKey(Context context, String mac_address) {
        SharedPreferences.Editor editor = getKeyPreferences(context).edit();
        // Removing the key drops the device from getSavedDevices and getRemoteDevices, while its
        // name, type and times stay stored.
        editor.remove(mac_address);
        editor.apply();
    }

    public static void removeName(Context context, String mac_address) {
        SharedPreferences.Editor editor = getNamePreferences(context).edit();
        editor.remove(mac_address);
        editor.apply();
    }

    public static boolean isUpdateDenied(Context context, String mac_address, String version) {
        SharedPreferences preferences = getUpdateDenialPreferences(context);
        if (mac_address == null || version == null) {
            return false;
        }
        // A device counts as denied only for the exact version string last saved for that address,
        // so any other version is offered again.
        String storedVersion = preferences.getString(mac_address, "");
        return !storedVersion.isEmpty() && version.equals(storedVersion);
    }

    public static BleDeviceType getDeviceType(Context context, String mac_address) {
        // An address with no stored type passes an empty string to fromName.
        return BleDeviceType.fromName(getDeviceTypePreferences(context).getString(mac_address, ""));
    }

    public static long getCouplingTime(Context context, String mac_address) {
        // Zero when no name was ever saved for the address.
        return getCouplingPreferences(context).getLong(mac_address, 0);
    }

    public static String getMostRecentlyUsed(Context context) {
        String recentAddress = null;
        // Only a time above zero can be picked, and null is returned when nothing qualifies. Ties
        // keep whichever address the loop reaches first.
        long recentTime = 0;

        Map<String, ?> all = getUsageTimePreferences(context).getAll();
        for (String address : all.keySet()) {
            long time = (long) all.get(address);
            if (time > recentTime) {
                recentTime = time;
                recentAddress = address;
            }
        }

        return recentAddress;
    }

    public static byte[] getKey(Context context, String mac_address) {
        String encodedKey = getKeyPreferences(context).getString(mac_address, null);
        if (encodedKey != null) {
            // Reverses saveKey's encoding; addresses without a key fall through to null.
            return Base64.decode(encodedKey, Base64.DEFAULT);
        }
        return null;
    }

    public static String findIdMapping(Context context, String networkAddress) {
        if (networkAddress == null) return null;
        // Reverse lookup from network id to MAC address by scanning every mapping; when two
        // addresses share an id, the first one visited wins.
        Map<String, ?> all = getIdMappingPreferences(context).getAll();
        for (String mac_address : all.keySet()) {
            if (all.get(mac_address).equals(networkAddress)) {
                return mac_address;
            }
        }
        return null;
    }

    public static String getName(Context context, String mac_address) {
        return getNamePreferences(context).getString(mac_address, "");
    }

    public static int getKeyCount(Context context) {
        // One stored entry per saved device address.
        return getKeyPreferences(context).getAll().keySet().size();
    }

    public static String getIdMapping(Context context, String mac_address) {
        return getIdMappingPreferences(context).getString(mac_address, null);
    }

    public static boolean isZoomEnabled(Context context) {
        return getGeneralPreferences(context).getBoolean("ZOOM_KEY", false);
    }

    public static boolean hasName(Context context, String name) {
        Map<String, ?> all = getNamePreferences(context).getAll();
        for (String mac_address : all.keySet()) {
            // An exact, case-sensitive comparison against each stored name.
            if (all.get(mac_address).equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static List<DeviceStatus> getSavedDevices(Context context) {
        Map<String, ?> all = getKeyPreferences(context).getAll();
        List<DeviceStatus> devices = new ArrayList<>();
        if (all != null) {
            for (String mac_address : all.keySet()) {
                // Devices with no stored name get an empty string.
                String deviceName = getName(context, mac_address);
                devices.add(new DeviceStatus(mac_address, deviceName));
            }
        }
        return devices;
    }

    public static List<BluetoothDevice> getRemoteDevices(Context context, BluetoothAdapter adapter) {
        Map<String, ?> all = getKeyPreferences(context).getAll();
        List<BluetoothDevice> devices = new ArrayList<>();
        if (all != null) {
            for (String mac_address : all.keySet()) {
                // Builds a BluetoothDevice from the stored address without scanning or connecting;
                // a malformed address makes this throw IllegalArgumentException.
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac_address);
                devices.add(remoteDevice);
            }
        }
        return devices;
    }

    private static void recordCouplingTime(Context context, String mac_address) {
        SharedPreferences.Editor editor = getCouplingPreferences(context).edit();
        editor.putLong(mac_address, System.currentTimeMillis());
        editor.apply();
    }

    public static void removeUsageTime(Context context, String mac_address) {
        SharedPreferences.Editor editor = getUsageTimePreferences(context).edit();
        // Only the usage time is removed; the key, name and other entries for the address stay
        // unless removed separately.
        editor.remove(mac_address);
        editor.apply();
    }
}
