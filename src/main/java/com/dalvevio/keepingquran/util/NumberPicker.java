/*
 * Same-named subclass of the platform NumberPicker, so layouts can name it from this package; it
 * adds no behaviour.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
