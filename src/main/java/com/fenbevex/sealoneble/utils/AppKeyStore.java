/*
 * Gives one fixed 16-byte key per install: the first call makes it and stores it as Base64, and
 * each later call decodes the stored string.
 */
package com.fenbevex.sealoneble.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The app's own key: 16 random bytes made once per install and kept in the app's preferences.
 */
public class AppKeyStore {

    /**
     * Synchronized on the class so two first calls cannot each make and store a different key.
     */
    public static synchronized byte[] getAppKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sobsa_app_key", Context.MODE_PRIVATE);
        String encodedKey = preferences.getString("APP_KEY", null);
        if (encodedKey == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);
            preferences.edit().putString("APP_KEY", encodedKey).apply();
        }
        return Base64.decode(encodedKey, Base64.NO_WRAP);
    }
}
