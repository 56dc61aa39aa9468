/*
 * Decodes a drawable resource into a Bitmap through BitmapFactory, using the resources of the
 * given context.
 */
package com.torvilia.vybecall.accessnumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CallHandlerUtils {

	public static Bitmap getBitmapFromResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
