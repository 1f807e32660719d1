/*
 * A ListPreference subclass that only adds a public way to show its choice dialog.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The translation choice of the settings screen, which can also be opened from code.
 */
public class Translationperrence extends ListPreference {

	public Translationperrence(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open() {
		// showDialog is protected in ListPreference; null means there is no saved dialog state.
		showDialog(null);
	}
}
