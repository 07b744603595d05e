/*
 * Reports the shared storage's mount state and lists its root directory under the key SD_CARD.
 */
package com.valriza.util;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's shared storage, where the SDK keeps the folder every app that embeds it shares.
 */
public class ExternalStorage {
	public static final String SD_CARD = "sdCard";

	public static boolean isAvailable() {
		String state = Environment.getExternalStorageState();
		// Read-only mounts count as available, so check isWritable before writing.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Holds at most one entry; the map is empty when the platform gives no directory.
	 */
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard != null) {
			locations.put(SD_CARD, sdCard);
		}
		return locations;
	}
}
