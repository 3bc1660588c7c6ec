/*
 * Stores string values in a private SharedPreferences file whose name is a fixed prefix plus the
 * app identifier string resource. Every putString ends with commit, so the value is written
 * synchronously before the call returns.
 */
package com.solravex.connector2;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.vtlib.AppResources;

public class PreferenceStore {

    private SharedPreferences prefs;

    SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("SolraVex" + context.getString(AppResources.StringRes.AppIdentifier), Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
