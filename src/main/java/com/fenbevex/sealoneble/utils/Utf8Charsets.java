/*
 * Supplies the UTF-8 Charset: StandardCharsets.UTF_8 from API 19 (KitKat) on, and a lookup by name
 * on older versions, which lack StandardCharsets.
 */
package com.fenbevex.sealoneble.utils;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utf8Charsets {
    /**
     * The INSTANCE holds no state; getUtf8Charset is static and works without it.
     */
    public static final Utf8Charsets INSTANCE = new Utf8Charsets();

    private Utf8Charsets() {
    }

    public static final Charset getUtf8Charset() {
        Charset charset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName("UTF-8");
        }

        return charset;
    }
}
