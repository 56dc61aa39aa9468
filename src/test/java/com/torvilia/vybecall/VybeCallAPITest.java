/*
 * Robolectric tests of the client-side API helpers against the test server at STUB. One test runs
 * each session call of VybeCallAPI after storeAccount() and then clears the session with
 * init(null, null). The other two check MCrypt's command encoding against a plain
 * AES/CBC/NoPadding decryption, and SipProfileUtils' rewriting of the stored SIP server.
 */
package com.torvilia.vybecall;

import static com.torvilia.vybecall.AppTestSupport.*;
import static org.junit.Assert.*;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.torvilia.vybecall.utils.MCrypt;
import com.torvilia.vybecall.utils.VybeCallAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VybeCallAPITest {

    @After
    public void tearDown() {
        closeProviders();
    }

    @Test
    public void sessionCallsReturnTheServersAnswers() throws Exception {
        storeAccount();
        VybeCallAPI api = VybeCallAPI.getInstance();
        // The voice PIN request is static and needs no session; it is made before the session
        // calls that follow.
        VybeCallAPI.doValidatePhoneByVoice(MY_PHONE, "1234");
        JSONObject balance = api.doGetCredit();
        assertEquals(0, balance.getInt("error_code"));
        assertEquals("0.05", api.doGetRate("+447911123456").getString("rate"));
        // A destination with no known rate, and later an unsupported USSD code, come back as
        // nonzero error_code values (6 and 7) rather than as exceptions.
        assertEquals(6, api.doGetRate("+999").getInt("error_code"));
        assertEquals("Welcome credit", api.doGetRefillHistory().getJSONArray("history").getJSONObject(0).getString("type"));
        assertEquals("+" + MY_PHONE, api.doGetCallHistory().getJSONArray("history").getJSONObject(0).getString("destination"));
        List<NameValuePair> contacts = new ArrayList<NameValuePair>();
        contacts.add(new BasicNameValuePair("Ann", "+447911123456"));
        assertEquals(0, api.doPostContacts(contacts).getInt("error_code"));
        assertEquals("+447911123456", api.doGetContacts().getJSONObject("contacts").getString("Ann"));
        // The expected text reuses the balance from the first doGetCredit call, so none of the
        // calls in between may change the balance.
        assertEquals("Your balance is USD " + balance.getString("balance"), api.doGetUssd("*100#").getString("response_txt"));
        assertEquals(7, api.doGetUssd("*999#").getInt("error_code"));

        // The api instance was fetched before init(null, null) and still returns null afterwards,
        // so init changes state that existing instances read.
        VybeCallAPI.init(null, null);
        assertNull(api.doGetCredit());
    }

    @Test
    public void commandsAreZeroPaddedAesBlocksInHex() throws Exception {
        MCrypt mcrypt = new MCrypt("SECRET_KEY_HERE_", "IV_PLACEHOLDER__");
        // A 16-character input gives exactly one 16-byte block, with no extra padding block added.
        assertEquals(16, mcrypt.encrypt("0123456789abcdef").length);
        byte[] encrypted = mcrypt.encrypt("abc");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("SECRET_KEY_HERE_".getBytes(), "AES"),
                new IvParameterSpec("IV_PLACEHOLDER__".getBytes()));
        // Decrypting with NoPadding shows that "abc" was padded with zero bytes up to 16 bytes,
        // rather than with PKCS5.
        assertArrayEquals(Arrays.copyOf("abc".getBytes(), 16), cipher.doFinal(encrypted));
        // Each byte becomes two lower-case hex digits, keeping the leading zero: 0x0f gives "0f"
        // and 0xa0 gives "a0".
        assertEquals("0fa0", MCrypt.bytesToHex(new byte[] { 0x0f, (byte) 0xa0 }));
    }

    @Test
    public void updateAndSaveServerIPRewritesTheStoredServer() {
        SipProfile account = SipProfileUtils.updateServerParams(new SipProfile(), "sip.example.net:5060", "alice");
        account.username = "alice";
        context().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        // The new address replaces the stored one: the port stays in reg_uri and in the single
        // proxy entry, but acc_id keeps the user and only the new host.
        SipProfileUtils.updateAndSaveServerIP("sip2.example.net:5070", context());
        SipProfile stored = SipProfile.getProfileFromDbId(context(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals("sip:sip2.example.net:5070", stored.reg_uri);
        assertEquals("<sip:alice@sip2.example.net>", stored.acc_id);
        assertArrayEquals(new String[] { "sip:sip2.example.net:5070" }, stored.proxies);
    }
}
