/*
 * Passes straight through to the View's own alpha and x/y methods, whose positions include any
 * translation, so callers can use one static form for each property.
 */
package com.dalvevio.keepingquran.supertooltips.compat;

import android.view.View;

/**
 * Static access to a view's alpha and position.
 */
public class ViewPropertyHelper {

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static float getX(View view) {
		return view.getX();
	}

	public static void setX(View view, float x) {
		view.setX(x);
	}

	public static float getY(View view) {
		return view.getY();
	}

	public static void setY(View view, float y) {
		view.setY(y);
	}
}
