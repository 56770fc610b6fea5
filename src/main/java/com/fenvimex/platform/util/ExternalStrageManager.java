package com.fenvimex.platform.util;

import android.app.Activity;

import com.fenvimex.platform.FenvimexPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files in the app's external storage (Context.getExternalFilesDir).
 */
public class ExternalStrageManager {
	/**
	 * Writes data to name in the folder dir of the app's external storage.
	 * @return The written file, or null when there is no activity, no mounted storage or the write fails.
	 */
	public static File WriteFile(String dir, String name, byte[] data) {
		Activity activity = FenvimexPlatform.getActivity();
		File folder = (activity != null) ? activity.getExternalFilesDir(dir) : null;
		if (folder == null) {
			return null;
		}
		File file = new File(folder, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
}
