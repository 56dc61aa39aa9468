/*
 * Drives SendSMS and InviteIntentService against the MobileApiStub server with a stored account.
 * The first test checks four things: the number in the header is normalised, an empty message
 * sends nothing, the character counter works, and a send succeeds; it then checks that the server
 * refuses an unknown session. The second checks that the invite service opens SendSMS with the
 * completion action and that the referral link is shown and appended to the message.
 */
package com.torvilia.vybecall;

import static com.torvilia.vybecall.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torvilia.vybecall.utils.VybeCallAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendSMSTest {

    @Before
    public void setUp() throws Exception {
        // Opens a valid API session before each test.
        storeAccount();
    }

    @After
    public void tearDown() {
        // Closes the provider databases that the test opened.
        closeProviders();
    }

    private static SendSMS open(Intent intent) {
        // setup takes the activity through its whole start-up, so its views exist when the test
        // reads them.
        return Robolectric.buildActivity(SendSMS.class, intent).setup().get();
    }

    private static String text(SendSMS sms, int id) {
        return ((TextView) sms.findViewById(id)).getText().toString();
    }

    @Test
    public void sendsSmsToNormalisedNumberAndShowsRefusal() throws Exception {
        Intent intent = new Intent("com.torvilia.vybecall.phone.action.SENDSMS").putExtra("address", "00447911123456");
        SendSMS sms = open(intent);
        // The 00 prefix of the address extra is shown as +.
        assertEquals("To: +447911123456", text(sms, R.id.sendsms_header));
        sms.findViewById(R.id.btnSendSms).performClick();
        // Runs pending main-thread work. No toast afterwards shows that Send with an empty message
        // did nothing visible.
        shadowOf(sms.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        ((EditText) sms.findViewById(R.id.smsMessage)).setText("Hello");
        // Characters typed, out of 160, and the number of SMS parts.
        assertEquals("5/160 (1 SMS)", text(sms, R.id.character_count));
        sms.findViewById(R.id.btnSendSms).performClick();
        // The send finishes off the main thread, so the test polls until the success toast appears
        // and the activity has closed.
        waitFor(() -> "SMS Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.isFinishing());

        // A session id the server does not know makes the next send fail with the toast checked
        // below.
        VybeCallAPI.init("no-such-session", MY_PHONE);
        SendSMS refused = open(intent);
        ((EditText) refused.findViewById(R.id.smsMessage)).setText("Hello");
        refused.findViewById(R.id.btnSendSms).performClick();
        waitFor(() -> "Unknown user or session".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteServiceOpensInvitationThatSends() throws Exception {
        Intent ask = new Intent("com.torvilia.vybecall.phone.action.SENDINVITE").putExtra("address", "+447911123456");
        // startCommand with start id 1 hands the intent to the service. The result arrives later,
        // hence waitFor on the next started activity.
        Robolectric.buildService(InviteIntentService.class, ask).create().startCommand(0, 1);
        waitFor(() -> shadowOf(context()).peekNextStartedActivity() != null);
        Intent invite = shadowOf(context()).getNextStartedActivity();
        assertEquals(InviteIntentService.ACTION_COMPLETE_INVITE, invite.getAction());

        SendSMS sms = open(invite);
        // Built from the server address and the own number. The link appears in the notice line
        // and at the end of the prefilled message.
        String referral = "http://" + STUB.address() + "/r/" + MY_PHONE;
        assertEquals("Send Invitation", text(sms, R.id.btnSendSms));
        assertEquals("Your referral link (" + referral + ") will be added to this invitation.", text(sms, R.id.sendsms_error));
        assertTrue(text(sms, R.id.smsMessage).endsWith(referral));
        assertEquals("To: +447911123456", text(sms, R.id.sendsms_header));
        sms.findViewById(R.id.btnSendSms).performClick();
        waitFor(() -> "Invitation Sent".equals(ShadowToast.getTextOfLatestToast()));
    }
}
