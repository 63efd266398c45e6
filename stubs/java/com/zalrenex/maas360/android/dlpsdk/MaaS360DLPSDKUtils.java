// Stand-in for the maker's DLP SDK library (cannot be had): the selective wipe of the app's data.
package com.zalrenex.maas360.android.dlpsdk;

import android.content.Context;

import java.io.File;

/**
 * DLP helpers.
 */
public class MaaS360DLPSDKUtils {

	private static final String PREFS_SUFFIX = ".xml";

	/**
	 * Removes the app's data: shared preferences (cleared in memory too, so instances already
	 * handed out read empty), databases, and the contents of the files, no-backup files and cache
	 * directories. The SDK's log directory is kept.
	 *
	 * @param context
	 *            any context of the app.
	 */
	public static void wipeAppData(Context context) {
		if (context == null) {
			return;
		}
		File[] prefsFiles = new File(context.getDataDir(), "shared_prefs").listFiles();
		if (prefsFiles != null) {
			for (File file : prefsFiles) {
				String fileName = file.getName();
				if (!fileName.endsWith(PREFS_SUFFIX)) {
					continue;
				}
				String name = fileName.substring(0, fileName.length() - PREFS_SUFFIX.length());
				context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
				context.deleteSharedPreferences(name);
			}
		}
		for (String database : context.databaseList()) {
			context.deleteDatabase(database);
		}
		deleteContents(context.getFilesDir());
		deleteContents(context.getNoBackupFilesDir());
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			}
			child.delete();
		}
	}
}
