/*
 * Reads and writes string and long values in a private SharedPreferences file whose name joins a
 * fixed prefix with the AppIdentifier resource. Each write opens a fresh editor and commits it
 * synchronously on the calling thread, and reads return the given default when the key is absent.
 */
package com.solravex.connector;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.adminconsole.R;

public class PrefsStore {

	SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	
	public PrefsStore(Context context) {
		this.prefs = context.getSharedPreferences("SolraVex" + context.getString(R.string.AppIdentifier), Context.MODE_PRIVATE);
	}
	public void removeValue(String key) {
		this.editor = prefs.edit();
		this.editor.remove(key);
		this.editor.commit();
	}
	public void putLongValue(String key, long value) {
		this.editor = prefs.edit();
		this.editor.putLong(key, value);
		this.editor.commit();
	}
	public void putStringValue(String key, String value) {
		this.editor = prefs.edit();
		this.editor.putString(key, value);
		this.editor.commit();
	}
	public long getLongValue(String key, long defaultValue) {
		return this.prefs.getLong(key, defaultValue);
	}
	public String getStringValue(String key, String defaultValue) {
		return this.prefs.getString(key, defaultValue);
	}
	
}
