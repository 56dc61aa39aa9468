/*
 * Shows up to 200 call-log entries, newest first, in a list, and opens a popup menu for the number
 * of any tapped entry. The call log is queried again each time the pager reports this page
 * visible. A new adapter is built for the list on each of those queries. The list, adapter and
 * selected number live in static fields, so all instances share them. onViewCreated must run
 * before onVisibilityChanged(true), because it sets the list and the popup that the query step and
 * the click handler use.
 */
package com.torvilia.vybecall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.ui.MyPopupMenu;

import java.util.Calendar;

public class CallLogFragment extends SherlockFragment implements View.OnClickListener, SipHome.ViewPagerVisibilityListener {

    /**
     * Static, so every instance shares it; assigned in onViewCreated and given a new adapter on
     * each visible event.
     */
    private static ListView recentCallsList;
    private static String mSelectedPhone;
    private MyPopupMenu menu;
    private static MyAdapter adapter;

    /**
     * Binds one call-log row per cursor row, and maps a list position back to that row's number.
     */
    private class MyAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;
        /**
         * The cursor given at construction; getContactPhoneNumber reads from this one, not from
         * any cursor passed later through changeCursor.
         */
        private Cursor cursor;

        public MyAdapter(Context context, Cursor cur) {
            // The third argument turns off automatic requery, so the rows change only when
            // onVisibilityChanged builds a new adapter.
            super(context, cur, false);
            this.cursor = cur;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return this.mInflater.inflate(R.layout.row_callog, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name, so each must appear in the projection built in
            // onVisibilityChanged.
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            String address = cursor.getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            ImageView img_calltype = (ImageView) view.findViewById(R.id.call_type);
            // Any other type leaves whatever icon the recycled row already had.
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    img_calltype.setImageResource(R.drawable.ic_call_log_header_incoming_call);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    img_calltype.setImageResource(R.drawable.ic_call_log_header_outgoing_call);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    img_calltype.setImageResource(R.drawable.ic_call_log_list_missed_call);
                    break;
            }
            // the call log stores "-2" as the number of a withheld caller
            if (address.matches("-2")) {
                name = "Withheld";
            }
            if (address.matches("-2")) {
                address = "";
            }
            Calendar currentDate = Calendar.getInstance();
            // Relative to now with minute resolution, so a call three minutes old reads like "3
            // minutes ago".
            String dateString = DateUtils.getRelativeTimeSpanString(date, currentDate.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            TextView labelView = (TextView) view.findViewById(R.id.datetime);
            labelView.setText(dateString);
            TextView phoneno = (TextView) view.findViewById(R.id.phoneNo);
            phoneno.setText(address);
            TextView nameTextView = (TextView) view.findViewById(R.id.fullname);
            // A number with no stored name shows the number in both text views; a withheld call
            // already has "Withheld" here.
            if (name == null) {
                name = address;
            }
            nameTextView.setText(name);
        }

        /**
         * List positions match cursor rows one to one, since the adapter adds no headers. The
         * value is the raw stored number, so a withheld entry returns "-2".
         */
        public String getContactPhoneNumber(int position) {
            this.cursor.moveToPosition(position);
            return this.cursor.getString(this.cursor.getColumnIndex("number"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recentCallsList = (ListView) view.findViewById(R.id.recentcalls);
        // The popup is anchored to the fragment's root view and is reused for every tap; only its
        // phone number changes.
        this.menu = new MyPopupMenu(getActivity(), view, null);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            String[] projections = {"_id", "number", "name", "date", "type"};
            // LIMIT is appended to the sort order, so the query returns the 200 newest calls.
            // loadInBackground is called directly, so the query runs on the calling thread.
            CursorLoader cl = new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, projections, null, null, "date DESC LIMIT 200");
            Cursor cursor = cl.loadInBackground();
            // A new cursor and adapter are built every time the page is shown; the old cursor is closed.
            if (adapter != null) {
                adapter.changeCursor(null);
            }
            adapter = new MyAdapter(getActivity(), cursor);
            recentCallsList.setAdapter(adapter);
            // The listener reads the static adapter at click time, so it always resolves positions
            // against the newest adapter.
            recentCallsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    mSelectedPhone = adapter.getContactPhoneNumber(position);
                    // The number is set before show so the menu acts on the tapped entry.
                    menu.setPhone(mSelectedPhone);
                    menu.show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }
}
