/*
 * Returns the device's Android API level from Build.VERSION.SDK_INT.
 */
package com.normetix.utils;

import android.os.Build;

public class Compatibility {

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
}
