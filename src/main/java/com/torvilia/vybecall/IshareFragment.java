/*
 * Two-step form for sending airtime to another phone number. In the first step, "Next" checks the
 * typed number and fetches packages through IsharePackageChecker. When that succeeds, it builds
 * one radio button per package and switches to the send step. In the second step, the button shows
 * a confirm dialog whose OK runs IshareAirtimeSender with the chosen amount; success returns to
 * the first step. The button's label decides which step a click belongs to. Views, number and
 * amount are static fields. A picked contact reaches the form through the "address" key of the
 * "myPrefs" preferences.
 */
package com.torvilia.vybecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.ui.VybeNumberUtil;
import com.normetix.utils.ContactUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.torvilia.vybecall.utils.VybeCallAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class IshareFragment extends SherlockFragment implements View.OnClickListener, SipHome.ViewPagerVisibilityListener {
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 120;
    /**
     * These view references are static and shared across instances; all are assigned in
     * onViewCreated.
     */
    private static Button ishare_btn;
    private static ImageButton ishare_contacts_btn;
    private static RelativeLayout ishare_rlayout_picknum;
    private static RelativeLayout ishare_rlayout_send;
    private static TextView ishare_txt_header;
    private static TextView ishare_txt_error;
    private static EditText ishare_input_phone;
    private static RadioGroup ishare_radio_group;
    private ProgressDialog dialog;
    private VybeCallAPI vybeapi;
    /**
     * The number being served: set from the input on each button click, or from preferences in
     * onVisibilityChanged.
     */
    private static String mSelectedPhone;
    /**
     * Second word of the chosen package label, such as "5" for "USD 5"; reset to "" whenever Next
     * is pressed.
     */
    private static String mAmountToSend;

    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the chosen amount to mSelectedPhone. A progress dialog opens before the request and is
     * dismissed after the result is shown.
     */
    private class IshareAirtimeSender extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            showDialog();
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObj = null;
            try {
                // params[0] is the amount. Any exception leaves null, which onPostExecute reports
                // as a problem contacting the server.
                jsonObj = vybeapi.offNetShareCredit(mSelectedPhone, params[0]);
            } catch (Exception e) {
            }
            return jsonObj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {
            // A fragment that has left its activity shows nothing.
            if (!isAdded()) {
                return;
            }
            if (jsonObj != null) {
                try {
                    if (jsonObj.getInt("error_code") == 0) {
                        Toast.makeText(getActivity(), "Airtime Sent", Toast.LENGTH_SHORT).show();
                        // Success resets the form to the number step, removing the package buttons
                        // and refilling the input with "+".
                        showPickNumber();
                    } else {
                        Toast.makeText(getActivity(), jsonObj.getString("response_txt"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Invalid response from the server", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "There was a problem contacting the server", Toast.LENGTH_SHORT).show();
            }
            hideDialog();
        }
    }

    /**
     * Fetches the packages on offer for the number in params[0] and, on success, moves the form to
     * the send step.
     */
    private class IsharePackageChecker extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            showDialog();
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObj = null;
            try {
                jsonObj = vybeapi.doGetPackages(params[0]);
            } catch (Exception e) {
            }
            return jsonObj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {
            // A fragment that has left its activity shows nothing.
            if (!isAdded()) {
                return;
            }
            if (jsonObj != null) {
                try {
                    if (jsonObj.getInt("error_code") == 0) {
                        // Throws JSONException if "package" or "currency" is missing, which falls
                        // to the toast below.
                        createRadioGroup(jsonObj);
                        // After this switch the label reads "Send Airtime", so the next click goes
                        // to the confirm dialog instead of fetching again.
                        ishare_rlayout_picknum.setVisibility(View.GONE);
                        ishare_rlayout_send.setVisibility(View.VISIBLE);
                        ishare_btn.setText("Send Airtime");
                    } else {
                        Toast.makeText(getActivity(), jsonObj.getString("response_txt"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Invalid response from the server", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "There was a problem contacting the server", Toast.LENGTH_SHORT).show();
            }
            hideDialog();
        }
    }

    private final class OkOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // mAmountToSend was set by showConfirmDialog just before this dialog opened; the extra
            // null argument is never read.
            new IshareAirtimeSender().execute(mAmountToSend, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ishare, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are found through the activity's hierarchy rather than the view passed in, so the
        // inflated layout must already be attached.
        ishare_rlayout_picknum = (RelativeLayout) getActivity().findViewById(R.id.ishare_rlayout_picknum);
        ishare_rlayout_send = (RelativeLayout) getActivity().findViewById(R.id.ishare_rlayout_send);
        ishare_btn = (Button) getActivity().findViewById(R.id.ishare_btn);
        ishare_contacts_btn = (ImageButton) getActivity().findViewById(R.id.ishare_contacts);
        ishare_txt_header = (TextView) getActivity().findViewById(R.id.ishare_txt_header);
        ishare_txt_error = (TextView) getActivity().findViewById(R.id.ishare_txt_error);
        ishare_input_phone = (EditText) getActivity().findViewById(R.id.ishare_input_phone);
        ishare_radio_group = (RadioGroup) getActivity().findViewById(R.id.ishare_radio_group);
        this.vybeapi = VybeCallAPI.getInstance();
        ishare_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the input passes isGlobalPhoneNumber; an empty field or
                // a lone "+" is rejected.
                if (PhoneNumberUtils.isGlobalPhoneNumber(ishare_input_phone.getText().toString())) {
                    mSelectedPhone = ishare_input_phone.getText().toString();
                    // A "Next" label, in any case, fetches packages. Any other label opens the
                    // confirm dialog only when a package is checked; -1 means none is.
                    if (ishare_btn.getText().toString().equalsIgnoreCase("Next")) {
                        mAmountToSend = "";
                        new IsharePackageChecker().execute(mSelectedPhone, null, null);
                    } else if (ishare_radio_group.getCheckedRadioButtonId() != -1) {
                        showConfirmDialog();
                    }
                }
            }
        });
        ishare_contacts_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contacts picker; the chosen number is handled in onActivityResult.
                Intent intent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resets to the number step. Removing the radio buttons keeps a later package fetch from
     * adding to old ones.
     */
    private void showPickNumber() {
        ishare_rlayout_picknum.setVisibility(View.VISIBLE);
        ishare_radio_group.removeAllViews();
        ishare_rlayout_send.setVisibility(View.GONE);
        ishare_input_phone.setFocusable(true);
        ishare_input_phone.setFocusableInTouchMode(true);
        ishare_input_phone.setEnabled(true);
        ishare_input_phone.setText("+");
        ishare_btn.setText("Next");
    }

    @Override
    public void onResume() {
        // A number left by onVisibilityChanged is shown with the form back at the number step;
        // otherwise the form starts afresh.
        ishare_txt_error.setText("");
        if (mSelectedPhone != null) {
            showPickNumber();
            // Replaces the "+" that showPickNumber just put in, so the stored number is shown
            // ready for "Next".
            ishare_input_phone.setText(mSelectedPhone);
            ishare_btn.setText("Next");
        } else {
            showPickNumber();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // Reads the number that onActivityResult stored, then clears it, so each picked
            // contact is applied once.
            SharedPreferences myPrefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            mSelectedPhone = myPrefs.getString("address", null);
            try {
                // The number is normalized against the one getMyNumber returns. If parsing fails,
                // the raw stored value is kept.
                mSelectedPhone = VybeNumberUtil.normalizePhoneNo(mSelectedPhone, VybeNumberUtil.getMyNumber(getActivity()));
            } catch (NumberParseException numberParseException) {
            }
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            // Putting null removes the key, so the next visible event reads null unless a new
            // contact was picked.
            prefsEditor.putString("address", null);
            // commit writes synchronously, so the cleared key is already saved before this method
            // returns.
            prefsEditor.commit();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case PICK_CONTACT:
                // The number goes to preferences and is applied by onVisibilityChanged, not here.
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences myPrefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The picker result is turned into a phone number and stored for the next
                    // visible event to read.
                    prefsEditor.putString("address", ContactUtils.getPhoneFromIntent(data, getActivity()));
                    prefsEditor.commit();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Each task opens a new dialog and keeps it in this.dialog; hideDialog dismisses whichever was
     * stored last.
     */
    private void showDialog() {
        this.dialog = new ProgressDialog(getSherlockActivity());
        this.dialog.setMessage("Please Wait...");
        this.dialog.show();
    }

    private void hideDialog() {
        this.dialog.dismiss();
    }

    private void showConfirmDialog() {
        // Depends on the "currency amount" label format from createRadioGroup; for "NGN 500",
        // split gives ["NGN", "500"] and the amount is "500".
        mAmountToSend = getSelectedProduct().split(" ")[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        // The full label is shown, so the user confirms both currency and amount, such as "NGN
        // 500".
        builder.setMessage("Your friend will receive airtime worth " + getSelectedProduct() + " on their prepaid mobile account (" + mSelectedPhone + ").").setCancelable(true).setTitle("Confirm Transaction");
        builder.setPositiveButton("Ok", new OkOnClickListener());
        builder.setNegativeButton("Cancel", new CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void createRadioGroup(JSONObject jsonObject) throws JSONException {
        // Each package string is prefixed with the response's currency and a space; a currency
        // "NGN" with the package "500" gives "NGN 500".
        int numPackages = jsonObject.getJSONArray("package").length();
        RadioButton[] rb = new RadioButton[numPackages];
        for (int i = 0; i < numPackages; i++) {
            rb[i] = new RadioButton(getSherlockActivity());
            ishare_radio_group.addView(rb[i]);
            rb[i].setText(jsonObject.getString("currency") + " " + jsonObject.getJSONArray("package").getString(i));
        }
        // The first package is checked, so a click in the send step finds a selection without the
        // user choosing one.
        ishare_radio_group.check(rb[0].getId());
    }

    private String getSelectedProduct() {
        // The caller only reaches this after checking that a button is checked, so the lookup
        // finds a RadioButton.
        int selected = ishare_radio_group.getCheckedRadioButtonId();
        RadioButton selectedProduct = (RadioButton) ishare_radio_group.findViewById(selected);
        return selectedProduct.getText().toString();
    }
}
