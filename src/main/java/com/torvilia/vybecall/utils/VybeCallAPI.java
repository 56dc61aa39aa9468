/*
 * Builds pipe-separated command strings, encrypts them with one shared MCrypt instance and
 * hex-encodes the result. It sends that to the mobile API either as the cmd query parameter of a
 * GET or as a form field of a POST, then parses the reply body into a JSONObject. The static
 * commands for country code, phone verification and registration carry no session. The instance
 * commands go through createActionHash, which puts the session string set by init first, so init
 * must run before them. Every command string embeds the current time in seconds, and network, read
 * or parse failures are logged and come back as a null result.
 */
package com.torvilia.vybecall.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VybeCallAPI interface, performs encrypted command calls to the mobile API.
 */
public class VybeCallAPI {

	/**
	 * The vybecall.api.url system property overrides the base address; GET commands append
	 * '/?cmd=' and most POST commands append '/'.
	 */
	private static final String baseUrl = System.getProperty("vybecall.api.url",
			"https://www.billing.example/api/mobile");

	/*
	 * Crypto keys
	 */
	private static String sessionHash = null;
	/**
	 * Shared by every static and instance command; its encrypt output always passes through
	 * MCrypt.bytesToHex before it is sent.
	 */
	private static MCrypt mcrypt = new MCrypt("SECRET_KEY_HERE_",
			"IV_PLACEHOLDER__");

	/*
	 * singleton pattern
	 */
	private static final VybeCallAPI instance = new VybeCallAPI();

	private VybeCallAPI() {
	}

	/**
	 * When both values are present the session string is uuid|phone; if either is null the session
	 * is cleared, and every session command then returns null without sending a request.
	 */
	public static void init(String uuid, String phone) {
		if (uuid != null && phone != null)
			sessionHash = uuid + "|" + phone;
		else
			sessionHash = null;
	}

	/**
	 * The single instance reads the static session, so a later init changes what every session
	 * command sends.
	 */
	public static VybeCallAPI getInstance() {
		return instance;
	}

	/*
	 * CRYPTO methods
	 */

	private static String getEpocTime() {
		// Whole seconds since the Unix epoch as a decimal string, truncated by integer division of
		// the millisecond clock.
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/**
	 * The plaintext is session|time|cmd: with session u1|555, time T and cmd get_balance it
	 * becomes u1|555|T|get_balance before encryption. A null session or command returns null,
	 * which the callers treat as nothing to send.
	 */
	private String createActionHash(String phone, String cmd) throws Exception {
		String hash = null;

		if (phone == null || cmd == null) {
			hash = null;
		} else {
			hash = MCrypt.bytesToHex(mcrypt.encrypt(phone + "|"
					+ getEpocTime() + "|" + cmd));
		}

		return hash;
	}

	/*
	 * ACTIONS - pin/phone Verification, registration, user get
	 */

	// Gets the country code
	private static final String GETCOUNTRYCODE = "get_country_code";

	private static String getCountryCodeHash() throws Exception {
		// The two empty leading fields sit where session commands put uuid and phone, and the
		// trailing empty field is an empty argument: ||T|get_country_code|.
		Log.v("getCountryCodeHash", "||" + getEpocTime() + "|" + GETCOUNTRYCODE
				+ "|");
		String hash = MCrypt.bytesToHex(mcrypt.encrypt("||" + getEpocTime()
				+ "|" + GETCOUNTRYCODE + "|"));
		return hash;
	}

	public static JSONObject doGetCountryCode() throws Exception {

		// The hash is computed here for the null check and again for the URL, as in every do
		// method below. Each call reads the clock, so the value sent can carry a later second than
		// the one checked.
		String hash = getCountryCodeHash();

		if (hash != null) {
			Log.v("doGetCountryCode", baseUrl + "/?cmd="
					+ getCountryCodeHash());
			return performJsonGet(baseUrl + "/?cmd="
					+ getCountryCodeHash());
		}
		return null;
	}

	// Sends the PIN needed to verify the phone
	private static final String VALIDATEPHONE = "get_new_user_phone_verification_pin";

	private static String getValidatePhoneHash(String phone, String PIN)
			throws Exception {
		// The first field is empty in place of the uuid, then comes the phone: with phone 555 and
		// PIN 1234 the plaintext is |555|T|get_new_user_phone_verification_pin|1234.
		String hash = MCrypt.bytesToHex(mcrypt.encrypt("|" + phone + "|"
				+ getEpocTime() + "|" + VALIDATEPHONE + "|" + PIN));
		return hash;
	}

	public static JSONObject doValidatePhone(String phone, String PIN)
			throws Exception {

		String hash = getValidatePhoneHash(phone, PIN);

		if (hash != null) {
			Log.v("doValidatePhone", baseUrl);
			return performJsonGet(baseUrl + "/?cmd="
					+ getValidatePhoneHash(phone, PIN));
		}
		return null;
	}
	
	// Requests the verification PIN through a voice callback
	private static final String VALIDATEPHONEBYVOICE = "get_phone_verification_pin_thru_voice_callback";

	private static String getValidatePhoneByVoiceHash(String phone, String PIN)
			throws Exception {
		// Same field layout as getValidatePhoneHash, with only the command name changed.
		String hash = MCrypt.bytesToHex(mcrypt.encrypt("|" + phone + "|"
				+ getEpocTime() + "|" + VALIDATEPHONEBYVOICE + "|" + PIN));
		return hash;
	}

	public static JSONObject doValidatePhoneByVoice(String phone, String PIN)
			throws Exception {

		String hash = getValidatePhoneByVoiceHash(phone, PIN);

		if (hash != null) {
			Log.v("doValidatePhoneByVoice", baseUrl);
			return performJsonGet(baseUrl + "/?cmd="
					+ getValidatePhoneByVoiceHash(phone, PIN));
		}
		return null;
	}


	private static final String REGISTERUSER = "register_new_user";

	private static String getRegisterUserHash(String phone, String countryISO,
			String email) throws Exception {
		// Registration adds country and email as two trailing fields:
		// |phone|T|register_new_user|ISO|email.
		String hash = MCrypt.bytesToHex(mcrypt.encrypt("|" + phone + "|"
				+ getEpocTime() + "|" + REGISTERUSER + "|" + countryISO + "|"
				+ email));
		return hash;
	}

	public static JSONObject doRegisterUser(String phone, String countryISO,
			String email) throws Exception {

		String hash = getRegisterUserHash(phone, countryISO, email);

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getRegisterUserHash(phone, countryISO, email));
		}

		return null;
	}


	/*
	 * ACTIONS - User capability
	 */

	// Gets the USSD response
	private static final String GETUSSD = "run_ussd";

	private String getUssdHash(String ussdCmd) throws Exception {
		// Arguments are joined with '|' without escaping, so a '|' inside the USSD string shifts
		// the fields that follow it.
		String hash = createActionHash(sessionHash, GETUSSD + "|" + ussdCmd);
		return hash;
	}

	public JSONObject doGetUssd(String ussdCmd) throws Exception {

		String hash = getUssdHash(ussdCmd);

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getUssdHash(ussdCmd));
		}

		return null;
	}

	// Sends an SMS invite to the recipients
	private static final String SENDSMSINVITE = "send_sms_invite";

	private String sendSmsInviteHash(String recipientlist, String msg,
			String ref) throws Exception {
		// Recipient list, message and reference follow the command name as three separate fields.
		String hash = createActionHash(sessionHash, SENDSMSINVITE + "|" + recipientlist + "|" + msg + "|" + ref);
		return hash;
	}

	public JSONObject doSendSmsInvite(String recipientlist, String msg,
			String ref) throws Exception {

		// Sent as a form-encoded POST with a single cmd field instead of in the URL.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		String hash = sendSmsInviteHash(recipientlist, msg, ref);

		if (hash != null) {
			nameValuePairs.add(new BasicNameValuePair("cmd", sendSmsInviteHash(
					recipientlist, msg, ref)));
			return performJsonPost(baseUrl + "/", nameValuePairs);
		}
		return null;
	}

	// Gets the SMS invite for the recipients
	private static final String POSTSMSINVITE = "get_sms_inv";

	private String postSmsInviteHash(String recipientlist) throws Exception {
		// The literal text null fills the first argument slot, so the recipient list arrives in
		// the same position as in send_sms_invite.
		String hash = createActionHash(sessionHash, POSTSMSINVITE + "|null|" + recipientlist);
		return hash;
	}

	public JSONObject doPostSmsInvite(String recipientlist) throws Exception {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		String hash = postSmsInviteHash(recipientlist);

		if (hash != null) {
			nameValuePairs
					.add(new BasicNameValuePair("cmd", postSmsInviteHash(recipientlist)));
			return performJsonPost(baseUrl + "/", nameValuePairs);
		}
		return null;
	}	
	
	
	// Sends an SMS message
	private static final String POSTSENDSMS = "send_sms_msg";

	private String postSendSmsHash(String recipient, String msg) throws Exception {
		String hash = createActionHash(sessionHash, POSTSENDSMS + "|" + recipient + "|" + msg);
		return hash;
	}

	public JSONObject doSendSms(String recipient, String msg) throws Exception {


		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		String hash = postSendSmsHash(recipient, msg);

		if (hash != null) {
			nameValuePairs.add(new BasicNameValuePair("cmd", postSendSmsHash(recipient, msg)));
			return performJsonPost(baseUrl + "/", nameValuePairs);
		}
		return null;
	}

	// Gets packages
	private static final String GETPACKAGES = "get_topup_packages";

	private String getPackagesHash(String recipientPhone) throws Exception {
		String hash = createActionHash(sessionHash, GETPACKAGES + "|" + recipientPhone);
		return hash;
	}

	public JSONObject doGetPackages(String recipientPhone) throws Exception {

		String hash = getPackagesHash(recipientPhone);

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getPackagesHash(recipientPhone));
		}
		return null;
	}

	
	// Shares credit with an off-net recipient
	private static final String OFFNETSHARECREDIT = "offnet_share_credit";

	private String offNetShareCreditHash(String recipientPhone, String amount)
			throws Exception {
		// Recipient and amount are inserted as the strings given; no number formatting happens
		// here.
		String hash = createActionHash(sessionHash, OFFNETSHARECREDIT + "|"
				+ recipientPhone + "|" + amount);
		return hash;
	}

	public JSONObject offNetShareCredit(String recipientPhone, String amount)
			throws Exception {

		String hash = offNetShareCreditHash(recipientPhone, amount);

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ offNetShareCreditHash(recipientPhone, amount));
		}

		return null;
	}

	// Gets credit
	private static final String GETCREDIT = "get_balance";

	private String getCreditHash() throws Exception {
		// Balance takes no arguments, so the plaintext is just session|T|get_balance.
		String hash = createActionHash(sessionHash, GETCREDIT);
		return hash;
	}

	public JSONObject doGetCredit() throws Exception {

		String hash = getCreditHash();

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getCreditHash());

		}
		return null;
	}

	private static final String POSTCREDIT = "post_credit";

	// Gets rates per call
	private static final String GETRATE = "get_destination_call_cost";

	private String getRateHash(String recipientPhone) throws Exception {
		// The dialed number is the only argument: session|T|get_destination_call_cost|number.
		String hash = createActionHash(sessionHash, GETRATE + "|" + recipientPhone);
		return hash;
	}

	public JSONObject doGetRate(String recipientPhone) throws Exception {

		String hash = getRateHash(recipientPhone);

		if (hash != null) {

			return performJsonGet(baseUrl + "/?cmd="
					+ getRateHash(recipientPhone));

		}

		return null;
	}

	private static final String GETACCESSPHONES = "GETACCESSPHONES";

	// Gets refill history
	private static final String GETREFILLHISTORY = "GETREFILLHISTORY";

	private String getRefillHistoryHash() throws Exception {
		String hash = createActionHash(sessionHash, GETREFILLHISTORY);
		return hash;
	}

	public JSONObject doGetRefillHistory() throws Exception {

		String hash = getRefillHistoryHash();

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getRefillHistoryHash());
		}

		return null;
	}

	// Gets call history
	private static final String GETCALLHISTORY = "GETCALLHISTORY";

	private String getCallHistoryHash() throws Exception {
		String hash = createActionHash(sessionHash, GETCALLHISTORY);
		return hash;
	}

	public JSONObject doGetCallHistory() throws Exception {

		String hash = getCallHistoryHash();

		if (hash != null) {
			return performJsonGet(baseUrl + "/?cmd="
					+ getCallHistoryHash());

		}

		return null;
	}

	// Posts contacts
	private static final String POSTCONTACTS = "POSTCONTACTS";

	private String postContactsHash() throws Exception {
		String hash = createActionHash(sessionHash, POSTCONTACTS);
		return hash;
	}

	public JSONObject doPostContacts(List<NameValuePair> nameValuePairs)
			throws Exception {

		// postContactsHash is evaluated here and again below; a null list or a null session skips
		// the request.
		if (nameValuePairs != null && postContactsHash() != null) {

			// The encrypted command is appended to the caller's own list under the name action,
			// not cmd, so this call changes that list.
			nameValuePairs.add(new BasicNameValuePair("action", postContactsHash()));
			// Posts to the base address with no trailing slash, unlike the other POST commands.
			return performJsonPost(baseUrl, nameValuePairs);

		}
		return null;
	}

	// Gets contacts
	private static final String GETCONTACTS = "GETCONTACTS";

	private String getContactsHash() throws Exception {
		String hash = createActionHash(sessionHash, GETCONTACTS);
		return hash;
	}

	public JSONObject doGetContacts() throws Exception {

		String hash = getContactsHash();

		if (hash != null) {

			return performJsonGet(baseUrl + "/?cmd="
					+ getContactsHash());

		}

		return null;
	}

	/*
	 * JSON http code
	 */

	private static JSONObject performJsonGet(String url) {
		// Starts empty so that, if reading fails, parsing below fails too and the method returns
		// null.
		String result = "";
		InputStream is = null;
		JSONObject jret = null;

		// http get
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			// The status code is not checked, so the body of an error response is still read and
			// parsed.
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// convert response to string
		try {
			// If the request failed, is is still null and building the reader throws; the catch
			// below absorbs this and result stays empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// Each line gets a '\n' appended, so line endings are normalized before parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			// An empty or non-JSON body throws JSONException here, leaving jret null as the
			// failure result.
			jret = new JSONObject(result);
		} catch (JSONException e) {
			Log.e("JSON Error", "Error converting result " + e.toString());
		}

		// return JSON object
		return jret;
	}

	/**
	 * Same three stages as performJsonGet, but the pairs are form-encoded into the request body,
	 * and the entity constructor is where UnsupportedEncodingException can arise.
	 */
	private static JSONObject performJsonPost(String url,
			List<NameValuePair> nameValuePairs) {
		String result = "";
		InputStream is = null;
		JSONObject jret = null;

		// http post
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// convert response to string
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			jret = new JSONObject(result);
		} catch (JSONException e) {
			Log.e("JSON Error", "Error converting result " + e.toString());
		}

		// return JSON object
		return jret;
	}

}
