/*
 * Sends the HANDLE_CALL ordered broadcast and inspects the result extras that the app's receiver
 * leaves: first with no access number saved, then with one saved in the "myPrefs" preferences.
 */
package com.torvilia.vybecall;

import static com.torvilia.vybecall.AppTestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallHandlerAccessNumberTest {

    @Test
    public void routesThroughAccessNumberOnlyWhenOneIsSet() {
        Bundle plain = handleCall("+447911123456");
        assertEquals("Access Number", plain.getString(Intent.EXTRA_TITLE));
        assertTrue(plain.getParcelable(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        // With no access number the call is left alone: title and icon are still returned, but no
        // number and no call intent.
        assertNull(plain.getString(Intent.EXTRA_PHONE_NUMBER));
        assertNull(plain.getParcelable("android.intent.extra.remote_intent_token"));

        // commit writes the value before the next broadcast reads it.
        context().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("access_number", "+442071234567").commit();
        Bundle routed = handleCall("+447911123456");
        // The dial string is the access number, two commas, the dialled number and a closing #. In
        // a dial string each comma is a pause.
        assertEquals("+442071234567,,+447911123456#", routed.getString(Intent.EXTRA_PHONE_NUMBER));
        assertEquals("Access Number", routed.getString(Intent.EXTRA_TITLE));
        Intent call = shadowOf((PendingIntent) routed.getParcelable("android.intent.extra.remote_intent_token")).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // In the uri the # is escaped as %23, because a raw # would begin a fragment.
        assertEquals("tel:+442071234567,,+447911123456%23", call.getDataString());
    }

    /**
     * The final receiver runs last in the ordered broadcast, so it sees the extras the app's
     * receiver set. getResultExtras(true) returns an empty bundle instead of null when nothing was
     * set. idle delivers the queued broadcast before result[0] is read.
     */
    private static Bundle handleCall(String number) {
        // A one-element array lets the anonymous receiver hand the bundle back.
        Bundle[] result = new Bundle[1];
        Intent intent = new Intent("com.torvilia.vybecall.phone.action.HANDLE_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        context().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
