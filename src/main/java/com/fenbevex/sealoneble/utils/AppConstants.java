/*
 * Holds the broadcast action names and the intent extra key, plus the Firebase and GCM
 * configuration strings. The action and extra names are prefixed with the simple class name, so
 * EXTRA_DEVICE_TYPE reads "AppConstants.DEVICE_TYPE".
 */
package com.fenbevex.sealoneble.utils;

public class AppConstants {
    public static final String ACTION_CONNECTION_ISSUE = AppConstants.class.getSimpleName() + ".BROADCAST_BLUETOOTH_CONNECTION_ISSUE";
    public static final String ACTION_NO_BLUETOOTH = AppConstants.class.getSimpleName() + ".BROADCAST_NO_BLUETOOTH_PRESENT";
    public static final String ACTION_USER_ACCEPTED_UPDATE = AppConstants.class.getSimpleName() + ".BROADCAST_USER_ACCEPTED_UPDATE";

    public static final String EXTRA_DEVICE_TYPE = AppConstants.class.getSimpleName() + ".DEVICE_TYPE";

    public static final String FIREBASE_APP_NAME = constant("SOBLE_FIREBASE_APP");
    /**
     * The "$" removal runs once, when the class is initialised; constant() returns its argument
     * unchanged.
     */
    public static final String FIREBASE_APP_ID = constant("YOUR_FIREBASE_APP_ID").replace("$", "");
    public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY".replace("$", "");
    public static final String GCM_SENDER_ID = constant("YOUR_FIREBASE_PROJECT_ID");
    public static final String GCM_PROJECT_NUMBER = constant("YOUR_GCM_PROJECT_NUMBER").replace("$", "");

    private static String constant(String value) {
        return value;
    }
}
