/*
 * Stores and reads string values by key in a private SharedPreferences file named by the
 * AppIdentifier string resource.
 */
package com.solravex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.adminconsole.R;

public class AppPrefs {

    private SharedPreferences prefs;

    public AppPrefs(Context context) {
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.AppIdentifier), Context.MODE_PRIVATE);
    }

    public void save(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the caller until the value is persisted.
        editor.commit();
    }

    public String load(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
