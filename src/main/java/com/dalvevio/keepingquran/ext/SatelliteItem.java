/*
 * Value holder whose package-visible fields SatelliteMenu reads when it builds one button.
 */
package com.dalvevio.keepingquran.ext;

/**
 * One button of the SatelliteMenu: the id it reports and its image.
 */
public class SatelliteItem {
	final int id;
	final int drawable;

	public SatelliteItem(int id, int drawable) {
		this.id = id;
		this.drawable = drawable;
	}
}
