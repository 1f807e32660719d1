/*
 * Sets each page's alpha from how far it sits from the centre of the pager.
 */
package com.dalvevio.keepingquran.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page out as it slides away.
 */
public class PageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		// Example: position 0 gives alpha 1, 0.5 or -0.5 gives 0.5, and 1 or beyond gives 0.
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
