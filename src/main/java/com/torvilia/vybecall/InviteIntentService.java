/*
 * Asks the backend for an SMS invite for one phone number and, on success, starts an activity
 * carrying the invite message. The number comes in the "address" extra and is sent as a
 * one-element JSON array. A response with error_code 0 yields an intent with
 * ACTION_COMPLETE_INVITE carrying a subject, the invite text, the address, a referral URL and the
 * response text. Any other code is only logged, and so is a malformed response.
 */
package com.torvilia.vybecall;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.torvilia.vybecall.utils.VybeCallAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteIntentService extends IntentService {
    private VybeCallAPI vybeapi;
    private JSONObject jsonObj;
    public static final String ACTION_COMPLETE_INVITE = "com.torvilia.vybecall.intent.action.COMPLETE_INVITE";

    public InviteIntentService() {
        super("InviteIntentService");
        // The API singleton is fetched once per service instance and reused for every intent it
        // handles.
        this.vybeapi = VybeCallAPI.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mSelectedPhone = intent.getStringExtra("address");
        // For example, the address "+15551234567" is sent as ["+15551234567"].
        JSONArray jsonArr = new JSONArray();
        jsonArr.put(mSelectedPhone);
        try {
            this.jsonObj = this.vybeapi.doPostSmsInvite(jsonArr.toString());
            if (this.jsonObj != null) {
                try {
                    // getInt throws JSONException when the key is absent, which falls to the log
                    // below.
                    if (this.jsonObj.getInt("error_code") == 0) {
                        Log.d("Get invite URL", this.jsonObj.toString());
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(ACTION_COMPLETE_INVITE);
                        // If any of these keys is missing, getString throws and no activity is
                        // started.
                        String shareBody = this.jsonObj.getString("invite_msg");
                        completeIntent.putExtra("android.intent.extra.SUBJECT", "Save Money on SMS and Calls");
                        completeIntent.putExtra("android.intent.extra.TEXT", shareBody);
                        completeIntent.putExtra("address", mSelectedPhone);
                        completeIntent.putExtra("refferal_url", this.jsonObj.getString("refferal_url"));
                        completeIntent.putExtra("response", this.jsonObj.getString("response_txt"));
                        // A new task is needed to start an activity from a service context.
                        completeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(completeIntent);
                    } else {
                        Log.d("Get invite URL", this.jsonObj.getString("response_txt"));
                    }
                } catch (JSONException e) {
                    Log.d("Get invite URL", "Invalid response from the server");
                }
            }
        } catch (Exception e2) {
            // Failures of the API call itself land here and are only printed.
            e2.printStackTrace();
        }
    }
}
