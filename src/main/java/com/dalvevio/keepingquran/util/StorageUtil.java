/*
 * Maps the one-based storage preference onto the app-specific external folders, and falls back to
 * internal files when none is mounted.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storages the app may keep its KeepingQuran folder on. The "storge_location" preference is a
 * 1-based index into getStorageList.
 */
public class StorageUtil {

	/**
	 * The app's folder on each mounted storage, the primary one first.
	 */
	public static List<String> getStorageList(Context context) {
		List<String> storages = new ArrayList<>();
		for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
			// Unavailable storages come back as null and are skipped, so any later storage moves
			// down one place.
			if (dir != null) {
				storages.add(dir.getAbsolutePath());
			}
		}
		return storages;
	}

	/**
	 * A location that is not (or no longer) mounted gives the primary storage.
	 */
	public static String getStoragePath(int location, Context context) {
		List<String> storages = getStorageList(context);
		if (storages.isEmpty()) {
			return context.getFilesDir().getAbsolutePath();
		}
		// Example: location 2 with only one storage, or location 0, gives the first entry.
		return storages.get(location >= 1 && location <= storages.size() ? location - 1 : 0);
	}

	/**
	 * The storage that was in use before location was chosen: with two storages, the other one.
	 */
	public static String getPreviousStoragePath(int location, Context context) {
		// Location 1 maps to 2, and every other value maps to 1; with one storage, both resolve to
		// the primary.
		return getStoragePath(location == 1 ? 2 : 1, context);
	}
}
