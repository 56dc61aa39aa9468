/*
 * Robolectric tests of SipHome and its three pages, run against MobileApiStub and in-memory device
 * providers. They cover the redirect to VerifyPhone when there is no account, the call log list
 * and its popup menu for each number, the account page's web view online and offline, and the
 * airtime page's package flow. Several steps pause and resume the activity, because SipHome tells
 * each page of visibility changes on resume and the pages act on that notice.
 */
package com.torvilia.vybecall;

import static com.torvilia.vybecall.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torvilia.vybecall.utils.VybeCallAPI;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SipHomeTest {

    @After
    public void tearDown() {
        // Each test stores its own account and registers its own providers; closing them keeps
        // databases from staying open into the next test.
        closeProviders();
    }

    @Test
    public void startsVerificationWithoutAccountAndPagesWithOne() throws Exception {
        // Only create runs. SipHome finishes inside onCreate when row 1 is missing, and its layout
        // is never set.
        SipHome first = Robolectric.buildActivity(SipHome.class).create().get();
        assertEquals(VerifyPhone.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        storeAccount();
        // Clears the session that storeAccount opened. The doGetCredit check below can then pass
        // only if SipHome opened a session itself from the stored row's vm_nbr and username.
        VybeCallAPI.init(null, null);
        ViewPager pager = (ViewPager) Robolectric.buildActivity(SipHome.class).setup().get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Airtime", pager.getAdapter().getPageTitle(1));
        // error_code 0 means the server accepted the session that SipHome opened.
        assertEquals(0, VybeCallAPI.getInstance().doGetCredit().getInt("error_code"));
    }

    @Test
    public void listsCallLogNewestFirstWithIconNameAndTime() throws Exception {
        long now = System.currentTimeMillis();
        // Calls 10, 5 and 2 minutes old. Types 1, 2 and 3 are incoming, outgoing and missed in the
        // platform call log, matching the icons asserted below.
        deviceProvider("call_log",
                row("number", "+447911123456", "name", "Ann", "date", now - 600000, "type", 1),
                row("number", "+447911123457", "date", now - 300000, "type", 2),
                row("number", "-2", "date", now - 120000, "type", 3));
        storeAccount();
        ListView list = (ListView) Robolectric.buildActivity(SipHome.class).setup().get().findViewById(R.id.recentcalls);
        assertEquals(3, list.getCount());
        // Rows come newest first. The number -2 shows as Withheld with an empty number line. A row
        // without a name, such as row 1, shows its number in both places.
        assertRow(list, 0, R.drawable.ic_call_log_list_missed_call, "Withheld", "", "2 minutes ago");
        assertRow(list, 1, R.drawable.ic_call_log_header_outgoing_call, "+447911123457", "+447911123457", "5 minutes ago");
        assertRow(list, 2, R.drawable.ic_call_log_header_incoming_call, "Ann", "+447911123456", "10 minutes ago");
    }

    private static void assertRow(ListView list, int position, int icon, String name, String number, String time) {
        // Asks the adapter directly for a row view, with no scrolling or layout.
        View row = list.getAdapter().getView(position, null, list);
        // getCreatedFromResId compares the resource id the drawable came from, not its pixels.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
        assertEquals(name, ((TextView) row.findViewById(R.id.fullname)).getText().toString());
        assertEquals(number, ((TextView) row.findViewById(R.id.phoneNo)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.datetime)).getText().toString());
    }

    @Test
    public void numberMenuItemsDialTextAirtimeSaveAndInvite() throws Exception {
        long now = System.currentTimeMillis();
        // The blank number is the older row, at position 1. The first number has spaces and a
        // dash, so the assertions show that the menu and each action use it normalised.
        deviceProvider("call_log", row("number", "+44 7911-123456", "date", now, "type", 1),
                row("number", "", "date", now - 1000, "type", 3));
        storeAccount();
        ActivityController<SipHome> controller = Robolectric.buildActivity(SipHome.class).setup();
        SipHome home = controller.get();
        ListView list = (ListView) home.findViewById(R.id.recentcalls);

        // Clicking the row with the blank number opens no popup.
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(context()).getLatestPopupWindow());

        // Each choose call opens the popup again on row 0, because choosing an item dismisses it.
        choose(list, "Place Call");
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Place Call dials a sip: uri of the normalised number.
        assertEquals("sip:+447911123456", dial.getDataString());
        choose(list, "Send SMS");
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals("com.torvilia.vybecall.phone.action.SENDSMS", sms.getAction());
        assertEquals("+447911123456", sms.getStringExtra("address"));
        choose(list, "Add to Contacts");
        Intent contact = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("+447911123456", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        choose(list, "Invite");
        // Invite starts a service rather than an activity.
        Intent invite = shadowOf(home).getNextStartedService();
        assertEquals("com.torvilia.vybecall.phone.action.SENDINVITE", invite.getAction());
        assertEquals("+447911123456", invite.getStringExtra("address"));

        choose(list, "Send Airtime");
        // Send Airtime starts an intent back to SipHome. Delivering it through pause, newIntent
        // and resume is how a running activity receives it. onNewIntent switches to page 1, and
        // resume marks that page visible, which is when it reads the stored number.
        controller.pause().newIntent(shadowOf(home).getNextStartedActivity()).resume();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("+447911123456", ((EditText) home.findViewById(R.id.ishare_input_phone)).getText().toString());
    }

    private static void choose(ListView list, String item) {
        // Row 0 holds the number. The popup's child 0 is its header title, so the items start at
        // child 1.
        list.performItemClick(null, 0, 0);
        ViewGroup menu = (ViewGroup) shadowOf(context()).getLatestPopupWindow().getContentView();
        assertEquals("+447911123456", ((TextView) menu.getChildAt(0)).getText().toString());
        for (int i = 1; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(item)) {
                menu.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void accountPageLoadsTopUpOnlineAndBundledPageOffline() throws Exception {
        storeAccount();
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Selecting page 2 makes the account page visible. With a network present it loads the
        // top-up page, with the own number as user_id.
        pager.setCurrentItem(2);
        WebView web = findWebView(pager);
        assertEquals("https://billing.example/paypal/mobilepay.php?user_id=" + MY_PHONE, shadowOf(web).getLastLoadedUrl());

        // A null active network reads as offline.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Leaving the page and coming back makes it visible again, which triggers a fresh load,
        // this time of the bundled asset page.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Depth-first search for the first WebView in the tree. Only the account page has one, so
     * searching from the pager finds it without knowing which fragment owns it.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop condition stops at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sendsAirtimeFromServerPackagesAndFillsPickedContact() throws Exception {
        // Contact 7 has one phone row; data1 is the column that ContactsContract uses for the
        // number of a phone row.
        deviceProvider("com.android.contacts", row("contact_id", 7, "data1", "+44 7911 123458"));
        storeAccount();
        ActivityController<SipHome> controller = Robolectric.buildActivity(SipHome.class).setup();
        SipHome home = controller.get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        EditText input = (EditText) home.findViewById(R.id.ishare_input_phone);
        Button button = (Button) home.findViewById(R.id.ishare_btn);
        RadioGroup packages = (RadioGroup) home.findViewById(R.id.ishare_radio_group);

        // Text that is not a phone number shows no dialog and fetches nothing.
        input.setText("call me");
        button.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        input.setText("+447911123456");
        button.performClick();
        // The request for packages finishes in the background, so the test polls until the three
        // packages from the server are shown as radio buttons.
        waitFor(() -> packages.getChildCount() == 3);
        assertEquals("GBP 5", ((RadioButton) packages.getChildAt(0)).getText().toString());
        assertEquals("Send Airtime", button.getText().toString());
        // Hiding the page and resuming resets it: the number stays, the pick-number layout is
        // shown again, and the package list is emptied.
        pager.setCurrentItem(0);
        controller.pause().resume();
        pager.setCurrentItem(1);
        assertEquals("+447911123456", input.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ishare_rlayout_picknum).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ishare_rlayout_send).getVisibility());
        assertEquals(0, packages.getChildCount());
        button.performClick();
        waitFor(() -> packages.getChildCount() == 3);
        // The second click asks for confirmation, and the positive button sends the airtime.
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Airtime Sent".equals(ShadowToast.getTextOfLatestToast()));
        // After a send the input is reset to "+" and the button goes back to Next.
        assertEquals("+", input.getText().toString());
        assertEquals("Next", button.getText().toString());

        // The contacts button starts a picker for a result. The returned uri ends in contact id 7,
        // which ContactUtils.getPhoneFromIntent uses as the last path segment.
        home.findViewById(R.id.ishare_contacts).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        // The picked number shows only after the page becomes visible again on resume, with its
        // spaces removed.
        controller.pause().resume();
        assertEquals("+447911123458", input.getText().toString());

        // Starts a package fetch and destroys the activity before the result arrives.
        button.performClick();
        controller.pause().stop().destroy();
        CountDownLatch fetched = new CountDownLatch(1);
        // AsyncTask.execute runs the runnable on the default serial executor, after any tasks
        // already queued there. Once the latch opens, idle delivers whatever was posted to the
        // main thread in the meantime, so the test fails if handling a late result after destroy
        // throws.
        AsyncTask.execute(fetched::countDown);
        fetched.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
