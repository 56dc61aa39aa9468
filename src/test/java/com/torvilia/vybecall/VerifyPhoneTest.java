/*
 * Robolectric tests that drive the VerifyPhone activity through phone verification by clicking its
 * views and reading back its texts, toasts and started intents. One path starts from the SIM's
 * number and an SMS PIN; the other resumes a PIN saved in preferences and confirms it by voice
 * callback and by an incoming SMS. Both end in assertAccountCreated, which checks the SIP profile
 * in the database, the default preferences and the Finish button. setUp adds a device account
 * before each test, and tearDown calls closeProviders after it.
 */
package com.torvilia.vybecall;

import static com.torvilia.vybecall.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.torvilia.vybecall.utils.VybeCallAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {

    @Before
    public void setUp() {
        // One com.google account is added to the shadow AccountManager before each test, so any
        // code that looks up the device's accounts finds one.
        shadowOf(AccountManager.get(context())).addAccount(new Account("me@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        closeProviders();
    }

    @Test
    public void registersTheSimNumberAfterItsSmsPinAndFinishesIntoSipHome() throws Exception {
        // The telephony feature, line number and SIM country are all set before the activity is
        // built, so it can prefill the country code and the number from the SIM during setup.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+" + MY_PHONE);
        shadowOf(tm).setSimCountryIso("us");
        VerifyPhone verify = Robolectric.buildActivity(VerifyPhone.class).setup().get();
        EditText code = (EditText) verify.findViewById(R.id.editText1);
        // waitFor polls until its condition holds, because the code field is filled only after
        // setup() has returned.
        waitFor(() -> "44".equals(code.getText().toString()));
        assertEquals("6502530000", ((EditText) verify.findViewById(R.id.editText2)).getText().toString());

        // With code 44 and the ten-digit number from the SIM, the first click is refused with a
        // toast; after the code is changed to 1, the same number is accepted.
        verify.findViewById(R.id.button1).performClick();
        assertEquals("The number or country code you entered may not be valid for your location", ShadowToast.getTextOfLatestToast());
        code.setText("1");
        verify.findViewById(R.id.button1).performClick();
        TextView status = (TextView) verify.findViewById(R.id.textView4);
        waitFor(() -> status.getText().toString().startsWith("An SMS with a 4 digit PIN"));
        EditText pin = (EditText) verify.findViewById(R.id.editText3);
        assertEquals(View.VISIBLE, pin.getVisibility());
        // The PIN is taken from "tmpPIN" in myPrefs, where the activity keeps the pending PIN,
        // rather than from a received SMS.
        pin.setText(context().getSharedPreferences("myPrefs", 0).getString("tmpPIN", null));
        // button2 checks the PIN and button3 then creates the account, so they are clicked in that
        // order.
        verify.findViewById(R.id.button2).performClick();
        verify.findViewById(R.id.button3).performClick();
        assertAccountCreated(verify);

        verify.findViewById(R.id.button4).performClick();
        Intent dialer = shadowOf(verify).getNextStartedActivity();
        assertEquals("com.torvilia.vybecall.phone.action.DIALER", dialer.getAction());
        // init(null, null) clears the API session, and VybeCallAPITest shows that doGetCredit then
        // returns null. An error_code of 0 here therefore proves that starting SipHome with the
        // dialer intent sets a session again.
        VybeCallAPI.init(null, null);
        Robolectric.buildActivity(SipHome.class, dialer).setup();
        assertEquals(0, VybeCallAPI.getInstance().doGetCredit().getInt("error_code"));
    }

    /**
     * Checks the state that account creation must leave behind; both tests reuse it after clicking
     * button3.
     */
    private static void assertAccountCreated(VerifyPhone verify) throws Exception {
        TextView status = (TextView) verify.findViewById(R.id.textView4);
        waitFor(() -> status.getText().toString().startsWith("Congratulations"));
        // Database id 1 is the first profile row, since closeProviders runs after each test.
        SipProfile account = SipProfile.getProfileFromDbId(context(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(MY_PHONE, account.username);
        assertEquals("sip:" + STUB.address(), account.reg_uri);
        assertEquals("<sip:" + MY_PHONE + "@127.0.0.1>", account.acc_id);
        // Only lengths are asserted here: 36 for vm_nbr, the length of a canonical UUID string,
        // and 8 for data.
        assertEquals(36, account.vm_nbr.length());
        assertEquals(8, account.data.length());
        assertEquals("+" + MY_PHONE, PreferenceManager.getDefaultSharedPreferences(context()).getString("my_phone_number", null));
        assertEquals("244", PreferenceManager.getDefaultSharedPreferences(context()).getString("codec_nb_G729/8000/1", null));
        assertEquals("Finish", ((TextView) verify.findViewById(R.id.button4)).getText().toString());
    }

    @Test
    public void validatesPendingPinByVoiceOrSmsThenCreatesAccount() throws Exception {
        // A saved PIN and number make the activity open at the PIN step instead of at number
        // entry, as the two visibility checks confirm.
        context().getSharedPreferences("myPrefs", 0).edit().putString("tmpPIN", "1234").putString("tmpPhoneNumber", MY_PHONE).commit();
        VerifyPhone verify = Robolectric.buildActivity(VerifyPhone.class).setup().get();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.button2).getVisibility());

        // button5 asks for the PIN by voice callback, and the status text confirms the request.
        verify.findViewById(R.id.button5).performClick();
        TextView status = (TextView) verify.findViewById(R.id.textView4);
        waitFor(() -> status.getText().toString().startsWith("You will be called shortly"));

        EditText pin = (EditText) verify.findViewById(R.id.editText3);
        pin.setText("9999");
        verify.findViewById(R.id.button2).performClick();
        assertEquals("The PIN you entered is not valid", ShadowToast.getTextOfLatestToast());

        // The zero byte left at the front of pdu is the SMSC-length octet that received PDUs begin
        // with and that encodedMessage lacks.
        SmsMessage.SubmitPdu sms = SmsMessage.getSubmitPdu(null, "+15550100", "Your verification pin: 1234", false);
        byte[] pdu = new byte[sms.encodedMessage.length + 1];
        System.arraycopy(sms.encodedMessage, 0, pdu, 1, sms.encodedMessage.length);
        // The app's SMS receiver is expected to take 1234 from the message body and put it into
        // the PIN field, which waitFor then polls for.
        context().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }), null);
        waitFor(() -> "1234".equals(pin.getText().toString()));

        verify.findViewById(R.id.button2).performClick();
        TextView create = (TextView) verify.findViewById(R.id.button3);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals("Create Account", create.getText().toString());
        create.performClick();
        assertAccountCreated(verify);

        verify.findViewById(R.id.textView5).performClick();
        Intent terms = shadowOf(verify).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("https://www.carrier.example/terms/tos.html"), terms.getData());
    }
}
