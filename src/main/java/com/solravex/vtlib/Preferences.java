/*
 * Wraps one private SharedPreferences file, named by a string resource, for string reads and
 * writes and boolean reads.
 */
package com.solravex.vtlib;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private SharedPreferences sharedPreferences;

    /**
     * The file is named by the AppIdentifier string resource.
     */
    Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(AppResources.StringRes.AppIdentifier), Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        // commit writes synchronously before returning, so the value is stored once putString
        // returns.
        editor.commit();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }
}
