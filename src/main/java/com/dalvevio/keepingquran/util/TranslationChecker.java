/*
 * Looks for a downloaded translation file on the storage the settings chose.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class TranslationChecker {

	/**
	 * True when the translation's database is in <storage>/KeepingQuran/databases/.
	 */
	public static boolean isTranslationAvailable(String translation, SharedPreferences settings, Context context) {
		// A storge_location that is not a number throws NumberFormatException; an out-of-range
		// number falls back to the primary storage.
		String path = StorageUtil.getStoragePath(Integer.parseInt(settings.getString("storge_location", "1")), context);
		return new File(path + "/KeepingQuran/databases/" + translation).exists();
	}
}
