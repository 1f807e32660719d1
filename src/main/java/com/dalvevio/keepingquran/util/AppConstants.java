/*
 * Holds the notification channel name and a helper that turns HTML into a Spanned on any Android
 * release.
 */
package com.dalvevio.keepingquran.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class AppConstants {
	/**
	 * Name of the notification channel "channel_01" that all notifications use.
	 */
	public static final String CHANNEL_NAME = "Keeping Quran";

	/**
	 * From Android N the flagged overload is used; its legacy mode matches what the older
	 * one-argument call produced.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}
}
