/*
 * Items are collected through add, which returns each MenuItem so that an icon can be chained on.
 * show builds the whole view again on every call, so an item added after one show appears the next
 * time. Each row's click handler calls the listener directly, so the listener has to be set before
 * a row is clicked.
 */
package com.selraro.android.lib.newpopupmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup anchored on a view: a header title and one row per added item. Choosing a row closes
 * the popup and hands the item to the listener.
 */
public class PopupMenu {

	public interface OnItemSelectedListener {
		void onItemSelected(MenuItem item);
	}

	private final Context mContext;
	private final List<MenuItem> mItems = new ArrayList<MenuItem>();
	private String mHeaderTitle;
	private OnItemSelectedListener mListener;

	public PopupMenu(Context context) {
		mContext = context;
	}

	public void setHeaderTitle(String title) {
		mHeaderTitle = title;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	public MenuItem add(int itemId, String title) {
		MenuItem item = new MenuItem(itemId, title);
		mItems.add(item);
		return item;
	}

	public void show(View anchor) {
		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.DKGRAY);
		// The last argument makes the window focusable, so it takes key input while it is open.
		final PopupWindow window = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				true);

		TextView header = new TextView(mContext);
		header.setText(mHeaderTitle);
		header.setTextColor(Color.WHITE);
		header.setPadding(16, 16, 16, 16);
		content.addView(header);

		// Rows follow the order of the add calls. The header is child 0, so item i is child i+1;
		// SipHomeTest relies on this layout.
		for (final MenuItem item : mItems) {
			TextView row = new TextView(mContext);
			row.setText(item.title);
			row.setTextColor(Color.WHITE);
			row.setPadding(16, 16, 16, 16);
			// A null icon leaves the row without a drawable.
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The window is dismissed first, and then the listener receives the row's
					// MenuItem.
					window.dismiss();
					mListener.onItemSelected(item);
				}
			});
			content.addView(row);
		}
		window.showAsDropDown(anchor);
	}
}
