/*
 * Walks a user through phone-number verification and SIP account setup. The number fields are
 * prefilled from the SIM line number or a messenger account and from a server country-code lookup.
 * Button1 generates a four-digit PIN on the device, saves it with the number in preferences and
 * asks the server to send it by SMS (button5 asks for a voice call). The SMS receiver fills the
 * PIN in, validatePin compares it locally, and CreateAccountOnServer then registers the user and
 * inserts a SIP profile with default audio settings. Most state is in static fields, so the static
 * helpers need onCreate to have bound the views and onResume to have set context.
 */
package com.torvilia.vybecall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.ui.VybeNumberUtil;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.torvilia.vybecall.utils.VybeCallAPI;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhone extends Activity implements android.view.View.OnClickListener {

	/**
	 * Set in onResume, not onCreate, and read by every static helper that needs a Context.
	 */
	private static Context context=null;
	private static VerifyPhone verifyPhone = null;
	private static IntentFilter filter = null;
	private static Button verifyButton = null;
	private static Button validatePinButton = null;
	private static Button createAccountButton = null;
	private static Button finishButton = null;
	private static EditText countryCodeEdit = null;	
	private static EditText numberEdit = null;
	private static EditText pinEdit = null;
	private static TextView messageView = null;
	private static TextView termsView = null;		
	private static String phoneNumber = null;
	/**
	 * The PIN generated on this device, or the one restored from preferences; validatePin compares
	 * user input against it.
	 */
	private static String PIN = null;
	private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
	/**
	 * Shared by the onPostExecute methods of all four async tasks, which each overwrite it with
	 * their own response.
	 */
	private static JSONObject jsonObj = null;
	private static ProgressDialog pd = null;	
	private static Button voiceCallButton = null;	
	private static RelativeLayout numberLayout = null;
	private static LinearLayout validationLayout = null;	
	/**
	 * Taken from the SIM, then replaced by the region of the number that passed
	 * isValidPhoneNumber; CreateAccountOnServer sends it to the server.
	 */
	private String countryIso = null;
	private String myNumber = null;
	private String autoNumber = null;	
	private TelephonyManager tm = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone);
		verifyPhone = VerifyPhone.this;		
		numberLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);	
		verifyButton = (Button)findViewById(R.id.button1);
		verifyButton.setOnClickListener(this);
		validatePinButton = (Button)findViewById(R.id.button2);
		validatePinButton.setOnClickListener(this);
		createAccountButton = (Button)findViewById(R.id.button3);
		createAccountButton.setOnClickListener(this);
		finishButton = (Button)findViewById(R.id.button4);
		finishButton.setOnClickListener(this);
		voiceCallButton = (Button)findViewById(R.id.button5);
		voiceCallButton.setOnClickListener(this);  
		validationLayout = (LinearLayout) findViewById(R.id.linearLayout1);			
		countryCodeEdit = (EditText)findViewById(R.id.editText1);		
		numberEdit = (EditText)findViewById(R.id.editText2);		
		pinEdit = (EditText)findViewById(R.id.editText3);		
		messageView = (TextView)findViewById(R.id.textView4);			
		termsView = (TextView)findViewById(R.id.textView5);
		termsView.setOnClickListener(this);  
		termsView.setText(Html.fromHtml("<a href='https://www.carrier.example/terms/tos.html'>Terms and Conditions</a>"));
	}

	protected void onResume() {

		// Fetching the context here means static helpers such as deviceIsPhone and getDeviceEmail
		// only work once onResume has run.
		context = getBaseContext();		
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// onPostExecute of this task runs after onResume returns, so a successful lookup
		// overwrites the country code prefilled from the SIM number below.
		new GetCountryCode().execute();
		
		SharedPreferences myPrefs = getSharedPreferences("myPrefs",MODE_PRIVATE);
		
		// A stored value of another type would make getString throw; the catch then treats the
		// saved state as empty.
		try { 
			PIN = myPrefs.getString("tmpPIN","");
			phoneNumber = myPrefs.getString("tmpPhoneNumber","");
		} catch (Exception e) {
			PIN = "";
			phoneNumber = "";
		}

		// Both values are present only when a PIN was sent earlier and Finish has not cleared
		// them, so number entry is skipped.
		if ( PIN.length() > 0 && phoneNumber.length() > 0) {

			showValidationScreen();

		} else {

			if (deviceIsPhone()) {

				countryIso = tm.getSimCountryIso().toUpperCase();
				myNumber = tm.getLine1Number();

				// Without a SIM line number, the name of a messenger account is used. When no such
				// account exists this yields just "+".
				myNumber = (myNumber != null && myNumber.length() > 0) ? myNumber : "+" + getMessengerPhone();

				com.google.i18n.phonenumbers.Phonenumber.PhoneNumber checkedNumber;

				try {

					// With an empty default region, parsing only works when the number starts with
					// "+" and a country code.
					checkedNumber = util.parse(myNumber, "");
					countryCodeEdit.setText(Integer.toString(checkedNumber.getCountryCode()));
					autoNumber = Long.toString(checkedNumber.getNationalNumber()).replaceFirst("^0+(?!$)","");
					numberEdit.setText(autoNumber);

				} catch (NumberParseException e) {

					e.printStackTrace();
				}
			}
		}

		// The receiver is registered on every resume and unregistered in onPause. Priority 1000
		// puts it ahead of lower-priority receivers of the ordered SMS broadcast.
		filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(1000);
		registerReceiver(receiver, filter);
		super.onResume();

	}

	// Fills in the PIN automatically when the verification SMS arrives
	private static final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs = null;
				try {
					if (bundle != null) {

						// Each PDU is decoded separately. A missing "pdus" extra or a bad PDU
						// throws, and the empty catch ignores it.
						Object[] pdus = (Object[]) bundle.get("pdus");
						msgs = new SmsMessage[pdus.length];
						for (int i=0; i<msgs.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
							String msgBody = msgs[i].getMessageBody();
							if (msgBody.contains("verification pin:")) {

								// The PIN is taken to be the last space-separated word, e.g. "Your
								// verification pin: 4821" gives "4821". Messages without
								// "verification pin:" pass through untouched.
								String[] msgParts = msgBody.split(" ");
								String code = msgParts[msgParts.length-1];

								// Stops the ordered broadcast from reaching receivers of lower
								// priority once the PIN message is matched.
								abortBroadcast();
								// pinEdit is static, so this static receiver reaches the view of
								// the activity that was created last.
								pinEdit.setText(code);

							}
						}
					}
				}catch(Exception e){
				}
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) 
		{                
		case R.id.textView5:

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/terms/tos.html"));
			startActivity(browserIntent);
			break;

		// The voice request reuses phoneNumber and PIN, whether they were set by button1 or
		// restored from preferences in onResume.
		case R.id.button5:           

			pd = new ProgressDialog(this);
			pd.setMessage("Please wait...");
			pd.setCancelable(true);
			pd.show();	    		

			new OnlinePhoneCheckerByVoice().execute();			
			break;	    
		case R.id.button1: 

			// The regex drops leading zeros but keeps a lone zero: "0612345678" becomes
			// "612345678" and "000" becomes "0". With country code "31" this gives "31612345678",
			// without a "+".
			String manualNumber = numberEdit.getText().toString().replaceFirst("^0+(?!$)","");
			phoneNumber = countryCodeEdit.getText().toString() + manualNumber;

			if (isValidPhoneNumber(phoneNumber)) {

				// A fresh PIN is made on every press, so a resend makes the earlier PIN invalid.
				PIN = generatePin();

				pd = new ProgressDialog(this);
				pd.setMessage("Please wait...");
				pd.setCancelable(true);
				pd.show();	    		

				// Saving before the request means that if the activity restarts while waiting,
				// onResume goes straight to the validation screen.
				storeVerificationParams(phoneNumber,PIN);

				numberLayout.setVisibility(View.GONE);
				validationLayout.setVisibility(View.VISIBLE);
				messageView.setTextSize(15); 
				messageView.setText("");
				// The PIN field and the voice button stay hidden until OnlinePhoneChecker gets a
				// success response and calls showValidationScreen.
				pinEdit.setVisibility(View.INVISIBLE);
				voiceCallButton.setVisibility(View.INVISIBLE);  


				new OnlinePhoneChecker().execute();

			} else {
				// Clearing phoneNumber stops the voice and registration tasks from using a number
				// that was rejected.
				phoneNumber = null;
				Toast.makeText(this, "The number or country code you entered may not be valid for your location", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button4:

			Intent intent = new Intent("com.torvilia.vybecall.phone.action.DIALER");
			// Empty strings fail the length check in onResume, so the next launch starts again at
			// number entry.
			storeVerificationParams("","");
			startActivity(intent);
			finish();
			break;
		case R.id.button2:
			validatePin();
			break;
		case R.id.button3:           
			new CreateAccountOnServer().execute();
			break;    
		}		
	}

	/**
	 * Besides returning the result, a valid number also sets countryIso to its region code. Parse
	 * errors and invalid numbers both return false and leave countryIso as it was.
	 */
	private boolean isValidPhoneNumber(String phoneNumber) {

		boolean result = false;
		Phonenumber.PhoneNumber checkedNumber;

		try {

			// The "+" is added here because phoneNumber is stored as country code plus national
			// number without it.
			checkedNumber = util.parse("+" + phoneNumber, "");

			if (util.isValidNumber(checkedNumber)) {

				countryIso = util.getRegionCodeForNumber(checkedNumber);
				result = true;
			}

		} catch (NumberParseException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Hides number entry and the verify button, and shows the PIN field, the voice-call option and
	 * the validate button with the given message.
	 */
	private static void showValidationScreen(String msg) {

		numberLayout.setVisibility(View.GONE);    		
		validationLayout.setVisibility(View.VISIBLE);
		messageView.setTextSize(15); 
		messageView.setText(msg);
		pinEdit.setVisibility(View.VISIBLE);
		voiceCallButton.setVisibility(View.VISIBLE);
		verifyButton.setVisibility(View.INVISIBLE);    		
		validatePinButton.setVisibility(View.VISIBLE); 		

	}
	
	private static void showValidationScreen() {
		showValidationScreen("An SMS with a 4 digit PIN has been sent to your registered phone number, wait for it to automatically appear below or enter it manually and press \"Validate PIN\" to proceed");
	}

	private static void showVoiceValidationScreen() {
		showValidationScreen("You will be called shortly with PIN, on your registered phone number, enter it below and press \"Validate PIN\" to proceed");
	}

	/**
	 * The PIN is checked only on the device against the static PIN; no server call is made. On a
	 * match, create-account becomes the only action offered.
	 */
	private static void validatePin() {

		if (pinEdit.getText().toString().equals(PIN)) {

			pinEdit.setVisibility(View.INVISIBLE); 
			voiceCallButton.setVisibility(View.INVISIBLE);  
			messageView.setTextSize(15); 
			messageView.setText("The phone number was successfully verified, Press \"Create Account\" to create the account");
			validatePinButton.setVisibility(View.INVISIBLE);    		
			createAccountButton.setText("Create Account"); 
			createAccountButton.setVisibility(View.VISIBLE);
		}
		else
			Toast.makeText(context, "The PIN you entered is not valid", Toast.LENGTH_SHORT).show();		
	}

	/**
	 * Builds the SIP profile from the server's registration reply. updateServerParams sets acc_id,
	 * reg_uri and proxies from the trimmed sipUser, and the same trimmed value becomes username.
	 */
	private static void createAccountOnDevice(String sipUser, String sipPassword, String uuid, String server) {
	
		Toast.makeText(context, "Creating account on the device ...", Toast.LENGTH_SHORT).show();
		
		SipProfile account = SipProfile.getProfileFromDbId(context, -1, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		Log.d("buildAccount","begin of save ....");
		account.display_name = "DTVoIP";
		account = SipProfileUtils.updateServerParams(account, server, sipUser);				
		account.realm = "*";
		account.username = sipUser.trim();
		account.data = sipPassword;
		account.scheme = "Digest";
		
		account.datatype = 0;
		account.transport = 1;
		account.wizard = "BASIC";
		// The uuid returned by the server is kept in vm_nbr.
		account.vm_nbr = uuid;		

		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(context);
		prefs.setPreferenceStringValue("default_caller_id", account.username);
		// The username, with "+" in front, is stored as this device's phone number.
		prefs.setPreferenceStringValue(VybeNumberUtil.MY_PHONE_NUMBER, "+" + account.username);
		// The profile is inserted as a new account row before setDefaultParams writes the audio
		// preferences.
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());

		setDefaultParams();	
		
	}

	/**
	 * The registration path shows no progress dialog of its own, so pd is either null or a dialog
	 * left from an earlier request.
	 */
	private static void finishAccountCreation(String message) {
	
		if (pd != null)
			pd.dismiss();		
		
		messageView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		messageView.setText(message);    
		createAccountButton.setVisibility(View.GONE); 
		validatePinButton.setVisibility(View.GONE);    		
		verifyButton.setVisibility(View.GONE); 	
		// Widens the Finish button to full width, since it is the only action left on this screen.
		ViewGroup.LayoutParams layout = finishButton.getLayoutParams();
		layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		finishButton.setLayoutParams(layout);
		finishButton.setText("Finish");   			

		
	}
	/**
	 * Each of the four characters is drawn uniformly from the ten digits by SecureRandom, e.g.
	 * "0473". It is kept as a string so leading zeros survive, giving 10,000 possible PINs.
	 */
	private String generatePin() {	

		String VALID_CHARS = "0123456789";
		int len = 4;
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ ) 
			sb.append( VALID_CHARS.charAt( rnd.nextInt(VALID_CHARS.length()) ) );
		return sb.toString();
	}

	/**
	 * Unregisters the receiver that onResume registers, and closes any open dialog so it is not
	 * left attached to a paused activity.
	 */
	protected void onPause() {
		super.onPause();
		if (receiver!=null)
			unregisterReceiver(receiver);
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Registers the verified number with the server, using the first Google account email. Without
	 * an email the task returns null, and onPostExecute reports an invalid response format.
	 */
	private class CreateAccountOnServer extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObj = null;

			try {
				String email = getDeviceEmail();				
				if (email != null) {

					jsonObj = VybeCallAPI.doRegisterUser(phoneNumber, countryIso, email);

				} else {
					Log.d("UserCreation", "Device email address not found");
				}
			} catch (Exception e) {
			}

			return jsonObj;
		}  

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			jsonObj = jsonObject;
			String msg = "";

			if (jsonObj != null) {

				Log.d("UserCreation","I have got a json response");
				try {

					// error_code 0 means success. If sip_user, sip_pass, uuid or sip_server_ip is
					// missing, a JSONException is thrown and the generic failure message is shown
					// instead.
					if (jsonObj.getInt("error_code") == 0) {

						String sipUser = jsonObj.getString("sip_user");
						String sipPass = jsonObj.getString("sip_pass");
						String uuid =  jsonObj.getString("uuid");
						String sipServerIp = jsonObj.getString("sip_server_ip");

						createAccountOnDevice(sipUser, sipPass, uuid, sipServerIp);

						msg = "Congratulations, your account has been successfully setup.\n\n";
						msg += "If this is your initial setup, the settings for" +
								 " this account have been forwarded to your email " + getDeviceEmail() + ".\n\n";
                        msg += "Press finish to start using CallApp";

					} else {

						msg = "There was a problem creating your account on the server \n";
						msg += "Reason: " + jsonObj.getString("response_txt");
					}

				} catch (JSONException e) {

					msg = "There was a problem creating your account on the server \n";
					msg += "Reason: The response format is invalid";
				}		

			} else {
				msg = "There was a problem creating your account on the server \n";
				msg += "Reason: The response format is invalid";
			} 

			// Every outcome ends here, so the user always gets a message and the Finish button.
			finishAccountCreation(msg);
		}

	}

	/**
	 * Asks the server to deliver the current PIN by voice call. A nonzero error_code is only
	 * logged and the screen stays as it was.
	 */
	private class OnlinePhoneCheckerByVoice extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObj = null;

			try {				

				jsonObj = VybeCallAPI.doValidatePhoneByVoice(phoneNumber,PIN);

			} catch (Exception e) {			
			}

			return jsonObj;
		}  

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			// Assigns the static outer jsonObj; the jsonObj in doInBackground is a separate local
			// variable.
			jsonObj = jsonObject;			

			if (jsonObj != null) {


				try {

					if (jsonObj.getInt("error_code") == 0) {

						Log.i("OnlinePhoneChecker",jsonObj.getString("response_txt"));
						showVoiceValidationScreen();

						pd.dismiss();					

					} else {
						pd.dismiss();
						Log.e("OnlinePhoneChecker",jsonObj.getString("response_txt"));

					}

				} catch (JSONException e) {
					pd.dismiss();
					Toast.makeText(getBaseContext(), "There was a problem contacting the validation server", Toast.LENGTH_SHORT).show();
				}		

			} else {
				pd.dismiss();
				Toast.makeText(getBaseContext(), "There was a problem contacting the validation server", Toast.LENGTH_SHORT).show();
			}	    		

		}

	}	    

	/**
	 * Asks the server to send the current PIN by SMS, the path started by button1.
	 */
	private class OnlinePhoneChecker extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObj = null;

			try {				

				jsonObj = VybeCallAPI.doValidatePhone(phoneNumber,PIN);

			} catch (Exception e) {			
			}

			return jsonObj;
		}  

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			jsonObj = jsonObject;			

			if (jsonObj != null) {


				try {

					if (jsonObj.getInt("error_code") == 0) {

						Log.i("OnlinePhoneChecker",jsonObj.getString("response_txt"));
						// The PIN field and the voice option are shown only after the server
						// confirms; on failure the screen stays in the state button1 set.
						showValidationScreen();

						pd.dismiss();					

					} else {
						pd.dismiss();
						Log.e("OnlinePhoneChecker",jsonObj.getString("response_txt"));

					}

				} catch (JSONException e) {
					pd.dismiss();
					Toast.makeText(getBaseContext(), "There was a problem contacting the validation server", Toast.LENGTH_SHORT).show();
				}		

			} else {
				pd.dismiss();
				Toast.makeText(getBaseContext(), "There was a problem contacting the validation server", Toast.LENGTH_SHORT).show();
			}	    		

		}

	}

	/**
	 * commit writes synchronously, so the values are on disk before the network request starts.
	 * Passing empty strings acts as clearing them.
	 */
	private void storeVerificationParams(String phoneNumber, String PIN) { 

		SharedPreferences myPrefs = getSharedPreferences("myPrefs",MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();     
		prefsEditor.putString("tmpPhoneNumber", phoneNumber);
		prefsEditor.putString("tmpPIN",PIN);
		prefsEditor.commit(); 
	}

	/**
	 * True if any one of the three telephony features is reported.
	 */
	private static boolean deviceIsPhone() {
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA) || 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM));
	}

	/**
	 * Returns the name of the first com.google account. With no such account, indexing the empty
	 * array throws and the method returns null.
	 */
	private static String getDeviceEmail() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		String email = null;

		try {
			email = accounts[0].name;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return email;
	}

	/**
	 * Returns the name of the first account of either of two messenger account types, or "" when
	 * there is none. onResume uses that name as a phone number.
	 */
	private static String getMessengerPhone() {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();
		String messengerPhone = "";
		for (Account ac : accounts) {

			if (ac.type.equals("com.whatsapp") || ac.type.equals("org.telegram.messenger.account")) {

				messengerPhone = ac.name;
				break;
			}	        
		}
		return messengerPhone;
	}	

	/**
	 * Asks the server for a country code and, if error_code is 0, overwrites the country code
	 * field. Every failure is only logged.
	 */
	private class GetCountryCode extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObj = null;

			try {
				jsonObj = VybeCallAPI.doGetCountryCode();
			} catch (Exception e) {
			}

			return jsonObj;
		}  

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			jsonObj = jsonObject;

			if (jsonObj != null) {

				Log.d("GetCountryCode","I have got a json response: " + jsonObj.toString());
				try {

					if (jsonObj.getInt("error_code") == 0) {
						String country_code = jsonObj.getString("country_code");
						countryCodeEdit.setText(country_code);
					} else {
						Log.e("GetCountryCode","Call failed, reason: " + jsonObj.getString("response_txt"));
					}

				} catch (JSONException e) {
					Log.e("GetCountryCode","Call failed, reason: The response format is invalid");
				}		

			} else {

				Log.e("GetCountryCode","Call failed, reason: The response format is invalid");
			} 

		}

	}    

	/**
	 * Sets a 16000 Hz sound clock rate and speaker level 1.5. For both "wb" and "nb" it gives
	 * G729, GSM, PCMU and PCMA the values 244, 243, 242 and 241, and 0 to the rest.
	 */
	private static void setDefaultParams() {
		PreferencesWrapper prefs = new PreferencesWrapper(context);
		
		prefs.setPreferenceStringValue("snd_clock_rate", "16000");
		prefs.setPreferenceFloatValue("snd_speaker_level", 1.5f);

		prefs.setCodecPriority("G729/8000/1", "wb", "244");
		prefs.setCodecPriority("PCMU/8000/1", "wb", "242");
		prefs.setCodecPriority("PCMA/8000/1", "wb", "241");
		prefs.setCodecPriority("G722/16000/1", "wb", "0");
		prefs.setCodecPriority("SILK/24000/1", "wb", "0");
		prefs.setCodecPriority("speex/8000/1", "wb", "0");
		prefs.setCodecPriority("speex/16000/1", "wb", "0");
		prefs.setCodecPriority("speex/32000/1", "wb", "0");
		prefs.setCodecPriority("GSM/8000/1", "wb", "243");		

		prefs.setCodecPriority("G729/8000/1", "nb", "244");		
		prefs.setCodecPriority("PCMU/8000/1", "nb", "242");
		prefs.setCodecPriority("PCMA/8000/1", "nb", "241");
		// The "nb" list names SILK at 8000 Hz, where the "wb" list uses SILK at 24000 Hz.
		prefs.setCodecPriority("SILK/8000/1", "nb", "0");
		prefs.setCodecPriority("G722/16000/1", "nb", "0");
		prefs.setCodecPriority("speex/8000/1", "nb", "0");
		prefs.setCodecPriority("speex/16000/1", "nb", "0");
		prefs.setCodecPriority("speex/32000/1", "nb", "0");
		prefs.setCodecPriority("GSM/8000/1", "nb", "243");		
	}
	
}
