/*
 * Content provider that stores SIP accounts in one SQLite table, in a database file created on
 * first use. A query or update on a uri ending in a numeric id is narrowed to that row: any
 * selection from the caller is replaced with id=?. On the bare accounts uri the caller's selection
 * is used as given. An insert returns the new row's uri under SipProfile.ACCOUNT_ID_URI_BASE, and
 * a delete throws. onCreate creates the open helper and shutdown closes it; the tests call
 * shutdown between runs.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.normetix.api.SipProfile;

/**
 * Keeps the SIP accounts in SQLite behind SipProfile.ACCOUNT_URI and its ids.
 */
public class DBProvider extends ContentProvider {

	/**
	 * Every column of the accounts table, in schema order; SipProfile.getProfileFromDbId reads
	 * each of these names.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { "id", "display_name", "acc_id", "reg_uri", "proxy",
			"realm", "username", "data", "scheme", "datatype", "transport", "wizard", "vm_nbr" };

	private static final String ACCOUNTS_TABLE = "accounts";
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
		// # matches only a numeric segment. A path such as accounts/abc matches neither pattern,
		// and query and update then treat it like the whole table.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "vybecall.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id is AUTOINCREMENT, so the ids of earlier rows are not handed out again. proxy
			// holds SipProfile.proxies joined with "|".
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT, username TEXT,"
					+ " data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER, wizard TEXT, vm_nbr TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public void shutdown() {
		// Closes the helper's database; AppTestSupport.closeProviders calls this after each test.
		mOpenHelper.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
			// The id taken from the uri replaces whatever selection the caller passed, so
			// accounts/5 reads at most row 5.
			selection = "id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return mOpenHelper.getReadableDatabase().query(ACCOUNTS_TABLE, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri is not consulted. SQLiteDatabase.insert returns -1 when the row could not be
		// written, and that becomes a null uri.
		long rowId = mOpenHelper.getWritableDatabase().insert(ACCOUNTS_TABLE, null, values);
		return rowId < 0 ? null : ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) == ACCOUNTS_ID) {
			selection = "id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return mOpenHelper.getWritableDatabase().update(ACCOUNTS_TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Accounts are not deleted");
	}
}
