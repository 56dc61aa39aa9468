package com.normetix.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactUtils {

	/**
	 * Reads the first phone number of the contact that the contact picker returned: the last
	 * segment of its uri is the contact id. Null when the contact has none.
	 */
	public static String getPhoneFromIntent(Intent data, Context ctxt) {
		String phone = null;
		Cursor c = ctxt.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + "=?", new String[] { data.getData().getLastPathSegment() }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				phone = c.getString(0);
			}
			c.close();
		}
		return phone;
	}
}
