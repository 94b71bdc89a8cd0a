/*
 * Wraps one private SharedPreferences file for string and boolean values plus a last-fragment
 * entry; every call looks the file up again by name, so any context of the app reaches the same
 * data.
 */
package com.velvifen.coinaphoto.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app: App writes with the application context and the
 * screens read with their own, so every value is kept under the same file name.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "coinaphoto";
    /**
     * Written with a class name by setLastFragment and removed by deleteFragment.
     */
    private static final String LAST_FRAGMENT_KEY = "lastFragment";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValuePreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setStringValuePreferences(Context context, String key, String value) {
        // commit writes to disk on the calling thread before it returns; its boolean result is not
        // checked.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanValuePreferences(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanValuePreferences(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setLastFragment(Context context, String fragmentClassName) {
        setStringValuePreferences(context, LAST_FRAGMENT_KEY, fragmentClassName);
    }

    public static void deleteFragment(Context context) {
        // Once the key is removed, later reads of it return their default.
        getPreferences(context).edit().remove(LAST_FRAGMENT_KEY).commit();
    }
}
