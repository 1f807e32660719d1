/*
 * Measures the width of the default display, in pixels.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

	/**
	 * The screen width in pixels; fullScreen counts the whole display, system bars included.
	 */
	public static int getScreenSize(Context context, boolean fullScreen) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the area the system bars take, and getMetrics leaves it out; the
		// width follows the current orientation.
		if (fullScreen) {
			windowManager.getDefaultDisplay().getRealMetrics(metrics);
		} else {
			windowManager.getDefaultDisplay().getMetrics(metrics);
		}
		return metrics.widthPixels;
	}
}
