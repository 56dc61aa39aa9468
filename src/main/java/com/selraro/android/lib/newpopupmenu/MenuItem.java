/*
 * Holds the id, title and optional icon of one popup row. PopupMenu creates it and reads title and
 * icon when it builds the rows.
 */
package com.selraro.android.lib.newpopupmenu;

import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenu.
 */
public class MenuItem {

	private final int itemId;
	final String title;
	Drawable icon;

	MenuItem(int itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}

	public int getItemId() {
		return itemId;
	}

	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}
}
