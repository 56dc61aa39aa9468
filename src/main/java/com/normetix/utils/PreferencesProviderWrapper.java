/*
 * Reads and writes string settings in the app's default shared preferences; a key that was never
 * set reads as null.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class PreferencesProviderWrapper {

	protected final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit writes synchronously, so the value is stored before this call returns.
		prefs.edit().putString(key, value).commit();
	}
}
