/*
 * Shows a popup menu of actions for one phone number, anchored to a call bar, and turns the chosen
 * item into an intent for a dialer, SMS, airtime, contacts or invite screen or service. The number
 * must be set by the first constructor or by setPhone before show, or show does nothing. When a
 * digits field is given, the call item is left out, and the field is cleared after any choice.
 */
package com.normetix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selraro.android.lib.newpopupmenu.MenuItem;
import com.selraro.android.lib.newpopupmenu.PopupMenu;

public class MyPopupMenu {

	/**
	 * Item ids are used both when adding items and in the switch, so each must stay distinct;
	 * their values do not follow menu order.
	 */
	private static final int MAKECALL = 0;

	private static final int SENDSMS = 1;

	private static final int INVITE = 4;
	private static final int CONTACT = 3;
	private static final int SENDAIRTIME = 2;

	private Context context;

	private View callBar;
	/**
	 * Held with separators removed; the two-argument constructor leaves it null until setPhone is
	 * called.
	 */
	private String mSelectedPhone;
	private EditText digits;

	public MyPopupMenu(Context context, View callBar, String phone,
			EditText digits) {
		this.context = context;
		this.callBar = callBar;
		// Separators are stripped, so "+1 (555) 010-2030" becomes "+15550102030".
		mSelectedPhone = PhoneNumberUtils.stripSeparators(phone);
		this.digits = digits;
	}

	public MyPopupMenu(Context context, View callBar, EditText digits) {
		this.context = context;
		this.callBar = callBar;
		this.digits = digits;
	}

	public void setPhone(String phone) {
		this.mSelectedPhone = PhoneNumberUtils.stripSeparators(phone);
	}

	public void show() {

		// A null or empty number shows no menu at all.
		if (!TextUtils.isEmpty(mSelectedPhone)) {

			PopupMenu menu = new PopupMenu(context);

			menu.setHeaderTitle(mSelectedPhone);
			menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {

				@Override
				public void onItemSelected(MenuItem item) {

					switch (item.getItemId()) {
					case MAKECALL:
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL only opens a dialer with the sip: URI filled in; it does not
						// place the call.
						callIntent.setData(Uri.parse("sip:" + mSelectedPhone));
						context.startActivity(callIntent);
						break;
					case SENDSMS:
						Intent smsIntent = new Intent(
								"com.torvilia.vybecall.phone.action.SENDSMS");
						smsIntent.putExtra("address", mSelectedPhone);
						context.startActivity(smsIntent);
						break;
					case CONTACT:
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, mSelectedPhone);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						context.startActivity(intent);
						break;
					case INVITE:
						Intent invIntent = new Intent(
								"com.torvilia.vybecall.phone.action.SENDINVITE");
						invIntent.putExtra("address", mSelectedPhone);
						// Invite goes to a service, not an activity; the platform takes only an
						// explicit service intent.
						invIntent.setPackage(context.getPackageName());
						context.startService(invIntent);
						break;
					case SENDAIRTIME:
						Intent airIntent = new Intent(
								"com.torvilia.vybecall.phone.action.SENDAIRTIME");
						airIntent.putExtra("address", mSelectedPhone);
						if (mSelectedPhone != null) {

							final String MyPREFERENCES = "myPrefs";

							SharedPreferences myPrefs = context.getSharedPreferences(
									MyPREFERENCES, Context.MODE_PRIVATE);

							SharedPreferences.Editor prefsEditor = myPrefs
									.edit();

							// The number is written under "address" in the private "myPrefs" file;
							// commit writes it synchronously before the activity starts.
							prefsEditor.putString("address", mSelectedPhone);

							prefsEditor.commit();
						}
						context.startActivity(airIntent);
						break;
					}

					// Runs after every choice, clearing what was typed.
					if (digits != null) {
						digits.getText().clear();
					}

				}
			});
			// With no braces, only the call item depends on this test; every other item is always
			// added.
			if (digits == null)
				menu.add(MAKECALL, "Place Call").setIcon(
						context.getResources().getDrawable(
								android.R.drawable.ic_menu_call));
			menu.add(SENDSMS, "Send SMS").setIcon(
					context.getResources().getDrawable(
							android.R.drawable.ic_menu_send));
			menu.add(SENDAIRTIME, "Send Airtime").setIcon(
					context.getResources().getDrawable(
							android.R.drawable.ic_menu_share));
			menu.add(CONTACT, "Add to Contacts").setIcon(
					context.getResources().getDrawable(
							android.R.drawable.ic_menu_save));
			menu.add(INVITE, "Invite").setIcon(
					context.getResources().getDrawable(
							android.R.drawable.ic_menu_add));

			// The menu pops up anchored to the call bar view.
			menu.show(callBar);

		}
	}

}
