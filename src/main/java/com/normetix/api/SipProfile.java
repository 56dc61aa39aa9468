/*
 * Maps one SIP account between a row of the accounts table and public fields. getProfileFromDbId
 * queries the content provider at ACCOUNT_ID_URI_BASE plus an id and copies the first row's
 * columns into a new profile, splitting the proxy column on "|". getDbContentValues goes the other
 * way: it joins proxies with "|" and leaves out id, so the table assigns one on insert. Both
 * methods rely on the column names that DBProvider creates.
 */
package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account as stored in the accounts table of DBProvider.
 */
public class SipProfile {

	/**
	 * Marks a profile with no stored row. getProfileFromDbId leaves id at this value when the row
	 * is missing, and SipHome checks it to decide whether an account exists.
	 */
	public static final long INVALID_ID = -1;
	public static final String AUTHORITY = "com.torvilia.vybecall.db";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	/**
	 * Ends in a slash so that ContentUris.withAppendedId adds the id as the last path segment; for
	 * id 1 the path becomes accounts/1, the form DBProvider matches as a single row.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/accounts/");

	public long id = INVALID_ID;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	/**
	 * Stored as one column joined with "|". An empty or null column reads back as null, never as
	 * an empty array, so an empty array written here comes back as null.
	 */
	public String[] proxies;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public String wizard;
	public String vm_nbr;

	/**
	 * The stored account with that id, or a new empty profile when there is no such row.
	 */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		SipProfile account = new SipProfile();
		// With INVALID_ID no query runs, and the profile comes back with id still INVALID_ID and
		// every other field unset.
		if (profileId != INVALID_ID) {
			Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId),
					projection, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					ContentValues args = new ContentValues();
					// Copying the row into ContentValues lets each field be read by column name,
					// so the order of the projection does not matter.
					DatabaseUtils.cursorRowToContentValues(c, args);
					account.id = args.getAsLong("id");
					account.display_name = args.getAsString("display_name");
					account.acc_id = args.getAsString("acc_id");
					account.reg_uri = args.getAsString("reg_uri");
					String proxy = args.getAsString("proxy");
					// Example: "a|b" gives {"a", "b"}. split takes a regular expression, so the
					// bar is escaped.
					account.proxies = TextUtils.isEmpty(proxy) ? null : proxy.split("\\|");
					account.realm = args.getAsString("realm");
					account.username = args.getAsString("username");
					account.data = args.getAsString("data");
					account.scheme = args.getAsString("scheme");
					account.datatype = args.getAsInteger("datatype");
					account.transport = args.getAsInteger("transport");
					account.wizard = args.getAsString("wizard");
					account.vm_nbr = args.getAsString("vm_nbr");
				}
				// Closed whether or not a row was found.
				c.close();
			}
		}
		return account;
	}

	/**
	 * Leaves id out, so an insert gets a fresh id from the table and an update keeps the row's
	 * existing id.
	 */
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		args.put("display_name", display_name);
		args.put("acc_id", acc_id);
		args.put("reg_uri", reg_uri);
		args.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		args.put("realm", realm);
		args.put("username", username);
		args.put("data", data);
		args.put("scheme", scheme);
		args.put("datatype", datatype);
		args.put("transport", transport);
		args.put("wizard", wizard);
		args.put("vm_nbr", vm_nbr);
		return args;
	}
}
