package com.normetix.ui;

import android.content.Context;

import com.normetix.utils.PreferencesProviderWrapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class VybeNumberUtil {
		static PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		private static final String TAG = "Number Util";
		public static String MY_PHONE_NUMBER = "my_phone_number";


		/**
		 * Format a number so it can be used when used to call. Basically normalize to a international number.
		 * @param phoneNumber The phone number to be normalized
		 * @param localNumber
		 * @return A normalized international number if it is valid. An empty string otherwise
		 */
		public static String normalizePhoneNo(String phoneNumber, String localNumber) throws NumberParseException {
			// Parsed with no region, so localNumber must start with "+"; otherwise
			// NumberParseException reaches the caller.
			String country_code =	util.getRegionCodeForNumber(util.parse(localNumber, ""));
			// Any failure here falls back to the local number's region; a failure there also
			// reaches the caller.
			try{
				// Strip the international dialling prefix
				if(phoneNumber.startsWith("000")) {
					// Checked before "00", which "000" also matches; "000441..." becomes "441...".
					phoneNumber = phoneNumber.replaceFirst("000", "");
				}else if(phoneNumber.startsWith("00")) {
					phoneNumber = phoneNumber.replaceFirst("00", "");
				}
				// The remaining digits are read as already carrying a country code; if that gives no
				// valid number, they are read in the region of the local number.
				Phonenumber.PhoneNumber checkedNumber = util.parse("+"+phoneNumber, "");
				if(!util.isValidNumber(checkedNumber)){
						checkedNumber = util.parse(phoneNumber, country_code);
					}
				if(util.isValidNumber(checkedNumber)){
						phoneNumber = util.format(checkedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
					}else{
						phoneNumber = "";
					}
			}catch(Exception e){
				// Fall back to parsing in the region of the local number
				Phonenumber.PhoneNumber checkedNumber = util.parse(phoneNumber, country_code);

				System.out.println(checkedNumber.toString());
				if(util.isValidNumber(checkedNumber)){
						phoneNumber = util.format(checkedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
					}else{
						phoneNumber = "";
					}
			}
			return phoneNumber;
		}
		

		public static String getMyNumber(Context ctx) {
			PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(ctx);
			return prefs.getPreferenceStringValue(MY_PHONE_NUMBER);
		}

	}
