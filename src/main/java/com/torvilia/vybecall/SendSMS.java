/*
 * An Android activity that lets the user edit and send one SMS, either a plain message or an
 * invitation carrying a referral link, through VybeCallAPI. onResume reads the launching intent's
 * action to choose the mode, then fills in the normalized recipient and any prefilled text. A
 * TextWatcher keeps a live count of characters and message parts as the user types. The send
 * button starts one of two AsyncTasks; each shows a progress dialog, calls the API off the UI
 * thread, toasts the outcome and finishes the activity. The mode, recipient, text, referral and
 * the views sit in static fields shared by the listener, onResume and the tasks.
 */
package com.torvilia.vybecall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.ui.VybeNumberUtil;
import com.normetix.utils.Compatibility;
import com.google.i18n.phonenumbers.NumberParseException;
import com.torvilia.vybecall.utils.VybeCallAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSMS extends Activity {
	// create the textwatch class to calculate the number of characters the user
	// has written
	// and how many sms his message will turn into
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		// results get returned in this array and are displayed on the
		// txtCharCounter object.
		int result[] = new int[4];

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// calculateLength returns the number of SMS parts, the code units used, the code units
			// left before another part is needed, and the encoding unit size.
			result = SmsMessage.calculateLength(s, false);
			// Used plus remaining gives the capacity of the parts so far, so 20 characters of
			// 7-bit text with 140 remaining shows "20/160 (1 SMS)".
			int totalChar = result[1] + result[2];
			txtCharCounter.setText(result[1] + "/" + totalChar + " (" + result[0] + " SMS)");
		}

		public void afterTextChanged(Editable s) {
		}
	};
	private VybeCallAPI vybeapi;
	private Context context;
	private ProgressDialog dialog;

	private static TextView txtsmsError;
	private static TextView txtSmsHeader;
	private static TextView txtCharCounter;
	private static Button btnSendSms;
	private static EditText editSmsMessage;

	// These objects carry important values to be used in sending API requests
	// once the send button is clicked
	private static String mSelectedPhone;
	private static String message;
	private static String referal;
	/**
	 * Set in onResume from the intent action and read by the send button to pick which task runs.
	 */
	private static boolean inviteMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vybeapi = VybeCallAPI.getInstance();
		context = getApplication();

		// Below API 11 the custom title must be requested before setContentView, and its layout
		// can only be applied after the content is set.
		if (Compatibility.getApiLevel() < 11) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.sendsms);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		} else {
			setContentView(R.layout.sendsms);
		}

		// instantiate GUI objects
		btnSendSms = (Button) findViewById(R.id.btnSendSms);
		txtsmsError = (TextView) findViewById(R.id.sendsms_error);
		txtSmsHeader = (TextView) findViewById(R.id.sendsms_header);
		txtCharCounter = (TextView) findViewById(R.id.character_count);
		editSmsMessage = (EditText) findViewById(R.id.smsMessage);
		editSmsMessage.addTextChangedListener(mTextEditorWatcher);

		btnSendSms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String customizied_message = editSmsMessage.getText().toString();
				// A plain send needs a number that passes isGlobalPhoneNumber and non-empty text;
				// with empty text neither branch runs and the click does nothing.
				if (PhoneNumberUtils.isGlobalPhoneNumber(mSelectedPhone) && customizied_message.length() > 0 && !inviteMode) {
					new SmsSender().execute(new String[] { mSelectedPhone, customizied_message, null });
				}
				// Invite mode skips the phone number check and needs only non-empty text.
				if (inviteMode && customizied_message.length() > 0) {
					JSONArray jsonArr = new JSONArray();
					// The single recipient is wrapped in a JSON array string and passed with the
					// text and the referral link.
					new InviteSmsSender().execute(new String[] { jsonArr.put(mSelectedPhone).toString(), customizied_message, referal });
				}
			}
		});
	}

	protected void onResume() {

		super.onResume();
		// Retrieve InviteSMS data from Intent
		editSmsMessage.setEnabled(true);
		Intent intent = getIntent();
		// If the action matches neither branch, the static fields keep whatever an earlier launch
		// stored.
		if (intent.getAction().equalsIgnoreCase("com.torvilia.vybecall.phone.action.SENDSMS")) {
			btnSendSms.setText("Send Message");
			inviteMode = false;
			mSelectedPhone = intent.getStringExtra("address");
			message = intent.getStringExtra(Intent.EXTRA_TEXT);
			// Normalize the phone number just in case the number wasn't already
			// normalized
			try {
				// Normalizes against the user's own number; on NumberParseException the raw extra
				// is kept unchanged.
				mSelectedPhone = VybeNumberUtil.normalizePhoneNo(mSelectedPhone, VybeNumberUtil.getMyNumber(this));
			} catch (NumberParseException e) {
			}
			txtSmsHeader.setText("To: " + mSelectedPhone);

		} else if (intent.getAction().equalsIgnoreCase("com.torvilia.vybecall.intent.action.COMPLETE_INVITE")) {
			inviteMode = true;
			btnSendSms.setText("Send Invitation");
			mSelectedPhone = intent.getStringExtra("address");
			message = intent.getStringExtra(Intent.EXTRA_TEXT);
			referal = intent.getStringExtra("refferal_url");
			txtsmsError.setText("Your referral link (" + referal + ") will be added to this invitation.");
			// Normalize the phone number just in case the number wasn't already
			// normalized
			try {
				mSelectedPhone = VybeNumberUtil.normalizePhoneNo(mSelectedPhone, VybeNumberUtil.getMyNumber(this));
			} catch (NumberParseException e) {
			}
			txtSmsHeader.setText("To: " + mSelectedPhone);
		}

		// Set the current message to the incoming (Prefilled) SMS message
		if (message != null) {

			// This runs on every resume, so the prefilled text replaces anything the user typed
			// before the activity paused.
			editSmsMessage.setText(message);

		}

	}

	/**
	 * Each call creates a new dialog, and hideDialog dismisses only the most recent one.
	 */
	private void showDialog() {
		/* Invoking the default ProgressDialog */
		dialog = new ProgressDialog(SendSMS.this);
		dialog.setMessage("Sending SMS...");
		dialog.show();
	}

	private void hideDialog() {
		dialog.dismiss();

	}

	// Sends a standard SMS message
	private class SmsSender extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			showDialog();

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObj = null;
			try { // get the Json Object back as the result
				// Any exception leaves the result null, which onPostExecute reports as a problem
				// contacting the server.
				jsonObj = vybeapi.doSendSms(params[0], params[1]);

			} catch (Exception e) {
			}

			return jsonObj;

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				try {
					// An error_code of 0 means success; any other code shows the server's
					// response_txt, and a missing key throws JSONException and gives the
					// invalid-response toast.
					if (result.getInt("error_code") == 0) {
						Toast.makeText(context, "SMS Sent", Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(getBaseContext(), result.getString("response_txt"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "Invalid response from the server", Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(context, "There was a problem contacting the server", Toast.LENGTH_SHORT).show();
			}
			hideDialog();

			// The activity closes after every outcome, including failures, once the dialog is
			// dismissed.
			finish();

		}

	}

	// this thread sends an Invite SMS
	private class InviteSmsSender extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			showDialog();

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObj = null;
			try { // get the Json Object back as the result
				// The parameters are the JSON array of recipients, the message text and the
				// referral link, in that order.
				jsonObj = vybeapi.doSendSmsInvite(params[0], params[1], params[2]);

			} catch (Exception e) {

			}

			return jsonObj;

		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Results are handled the same way as in SmsSender, with a different success message.
			if (result != null) {
				try {
					if (result.getInt("error_code") == 0) {
						Toast.makeText(context, "Invitation Sent", Toast.LENGTH_SHORT).show();
					} else {

						Toast.makeText(getBaseContext(), result.getString("response_txt"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "Invalid response from the server", Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(context, "There was a problem contacting the server", Toast.LENGTH_SHORT).show();
			}
			hideDialog();

			finish();

		}

	}
}
