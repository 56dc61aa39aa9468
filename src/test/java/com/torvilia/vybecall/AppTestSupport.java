/*
 * Shared fixtures for the Robolectric tests. The static block starts MobileApiStub once per JVM
 * and sets the vybecall.api.url system property to its address, so every test class that uses this
 * class talks to the same local server. storeAccount registers the own number there, stores the
 * account through DBProvider and opens the API session. deviceProvider registers in-memory
 * providers for the call log and contacts authorities, closeProviders closes the databases after
 * each test, and waitFor runs the main looper until background work has produced a result.
 */
package com.torvilia.vybecall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.normetix.api.SipProfile;
import com.normetix.ui.VybeNumberUtil;
import com.normetix.utils.PreferencesProviderWrapper;
import com.torvilia.vybecall.utils.VybeCallAPI;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.MobileApiStub;

/** Shared set-up: the mobile API stand-in, a stored account, waiting for background work. */
public class AppTestSupport {

    /**
     * Digits without a plus. storeAccount saves it with "+" in front as the own number, and tests
     * build expected values from it, such as the referral link and the top-up user_id.
     */
    static final String MY_PHONE = "16502530000";
    static final MobileApiStub STUB;

    static {
        try {
            STUB = MobileApiStub.start(0, "44");
        } catch (Exception e) {
            // Wraps the checked failure, so class initialisation fails and every test that uses
            // this class reports the cause.
            throw new ExceptionInInitializerError(e);
        }
        // Set in the static block, so the property is in place before any member of this class is
        // used.
        System.setProperty("vybecall.api.url", "http://" + STUB.address() + "/api/mobile");
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers MY_PHONE on the stand-in, stores the account and opens the API session. */
    static SipProfile storeAccount() throws Exception {
        JSONObject user = VybeCallAPI.doRegisterUser(MY_PHONE, "US", "me@example.com");
        // updateServerParams fills the server fields from sip_server_ip. username and vm_nbr come
        // from the registration reply, and SipHome later passes these two to VybeCallAPI.init.
        SipProfile account = SipProfileUtils.updateServerParams(new SipProfile(), user.getString("sip_server_ip"), MY_PHONE);
        account.username = user.getString("sip_user");
        account.vm_nbr = user.getString("uuid");
        // Inserted through the resolver, so the insert goes through DBProvider. On a fresh table
        // this is row 1, the id that SipHome loads.
        context().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        new PreferencesProviderWrapper(context()).setPreferenceStringValue(VybeNumberUtil.MY_PHONE_NUMBER, "+" + MY_PHONE);
        // Also opens the session directly, so tests that never start SipHome can still call the
        // API.
        VybeCallAPI.init(account.vm_nbr, account.username);
        return account;
    }

    /** Registers a device provider under the authority, empty or with the given rows. */
    static void deviceProvider(String authority, ContentValues... rows) {
        // create(authority) registers the provider under that name, so the app's queries on that
        // authority reach this table.
        DeviceProvider provider = Robolectric.buildContentProvider(DeviceProvider.class).create(authority).get();
        for (ContentValues row : rows) {
            // DeviceProvider.insert ignores the uri, so null is passed.
            provider.insert(null, row);
        }
    }

    /**
     * Keys and values alternate: row("number", "+1", "type", 1) gives number "+1" and type "1".
     * Every value is stored as text or null. With an odd count, reading the missing last value
     * throws.
     */
    static ContentValues row(Object... keysAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? null : keysAndValues[i + 1].toString());
        }
        return row;
    }

    /** Closes the providers' databases after a test. */
    static void closeProviders() {
        // The client is null when this test registered no provider for the authority, and that
        // authority is skipped.
        for (String authority : new String[] { SipProfile.AUTHORITY, "call_log", "com.android.contacts" }) {
            ContentProviderClient client = context().getContentResolver().acquireContentProviderClient(authority);
            if (client != null) {
                client.getLocalContentProvider().shutdown();
                client.close();
            }
        }
    }

    /**
     * Polls for up to 10 seconds. Each round runs pending main-looper work, such as results posted
     * back from background threads, checks the condition and sleeps 20 ms. Once the deadline has
     * passed, the assertion fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A device provider (call log, contacts) as one in-memory table. */
    public static class DeviceProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
            // starts empty.
            db = SQLiteDatabase.create(null);
            // The columns serve both device tables. Call log rows use number, name, date and type;
            // contact rows use contact_id and data1. Untyped columns accept values of any type,
            // which is how one class serves both authorities.
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, number, name, date, type, contact_id, data1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("t", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("t", null, values);
            return uri;
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
