/*
 * Answers the app's call-handler broadcast with a way to dial a number through an access number
 * stored in preferences. When both the dialed number and the access number are present, it wraps a
 * CALL intent in a PendingIntent. It returns that intent, a title, an icon and the composed number
 * in the broadcast's result extras for the sender to read.
 */
package com.torvilia.vybecall.accessnumber;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.utils.Log;
import com.torvilia.vybecall.R;

/*
 * Handles the call handler intent for calls placed through the access number:
 * the call goes to ACCESS_NUMBER,,DESTNUMBER#
 */
public class CallHandlerAccessNumber extends BroadcastReceiver {
	private static final String THIS_FILE = "VybeCall";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.torvilia.vybecall.phone.action.HANDLE_CALL".equals(intent.getAction())) {
			PendingIntent dataIntent = null;

			String number = intent
					.getStringExtra("android.intent.extra.PHONE_NUMBER");

			// Read the configured access number
			SharedPreferences sharedpreferences = context
					.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
			String accessnum = sharedpreferences.getString("access_number",
					null);

			// Both values must be non-empty; otherwise no call intent and no number are returned,
			// though the title and icon still are.
			if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(accessnum)) {

				// Build number
				Intent callAction = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + accessnum + ",,"
								+ number + "%23"));
				callAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Dialing 12345 through access number 555100 gives tel:555100,,12345%23, where the
				// commas are dialer pauses and %23 is the escaped '#'. FLAG_CANCEL_CURRENT
				// replaces any earlier pending intent with request code 0.
				dataIntent = PendingIntent.getActivity(context, 0, callAction, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			// Determine icon
			Bitmap eventIcon = CallHandlerUtils.getBitmapFromResource(context,
					R.drawable.icon_access);
			Resources resources = context.getResources();

			// Override results
			Bundle resultExtras = getResultExtras(true);
			if (dataIntent != null) {
				resultExtras.putParcelable("android.intent.extra.remote_intent_token",
						dataIntent);
			}
			resultExtras.putString("android.intent.extra.TITLE",
					resources.getString(R.string.access_nbr));
			Log.d(THIS_FILE, "icon is " + eventIcon);
			if (eventIcon != null) {
				resultExtras.putParcelable("android.intent.extra.shortcut.ICON",
						eventIcon);
			}
			if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(accessnum)) {
				// The displayed number uses a literal '#', unlike the escaped form inside the tel
				// URI.
				resultExtras.putString("android.intent.extra.PHONE_NUMBER",
						accessnum + ",," + number+'#');
			}
		}
	}
}
