package com.normetix.utils;

import android.content.Context;

/**
 * Writes the media settings to the same store as PreferencesProviderWrapper.
 */
public class PreferencesWrapper extends PreferencesProviderWrapper {

	public PreferencesWrapper(Context context) {
		super(context);
	}

	public void setPreferenceFloatValue(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	/**
	 * Stores the priority of a codec for the narrow ("nb") or wide ("wb") band; 0 disables it.
	 */
	public void setCodecPriority(String codecName, String type, String priority) {
		setPreferenceStringValue("codec_" + type + "_" + codecName, priority);
	}
}
