package com.fenbevex.sealoneble.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Readable forms of byte-array data for log output.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    /**
     * Gives "{key=[1, 2], other=[3]}", "{}" for an empty map and "null" for null.
     */
    public static <K> String stringifyMap(Map<K, byte[]> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder buffer = new StringBuilder("{");
        Iterator<Map.Entry<K, byte[]>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, byte[]> entry = it.next();
            buffer.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
            if (it.hasNext()) {
                buffer.append(", ");
            }
        }
        return buffer.append('}').toString();
    }
}
