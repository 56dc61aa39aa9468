package com.normetix.api;

import android.net.Uri;

public class SipUri {

	/**
	 * Escapes the user part of a sip uri, keeping the characters that RFC 3261 allows there.
	 */
	public static String encodeUser(String user) {
		return Uri.encode(user, "&=+$,;?/");
	}
}
