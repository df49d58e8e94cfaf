package wsd.common.base.uti;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: the app's storage directories, a date format for file names and directory
 * listings.
 */
public class FileUti {
	/**
	 * Date format for file names, e.g. 20240105_134501.
	 */
	public static final SimpleDateFormat FILE_FORMATOR = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	/**
	 * Returns the sub directory of the app's external files (or cache) directory, created when
	 * missing, without a trailing separator. The internal directory is used when there is no
	 * external storage.
	 */
	public static String getStorageDir(Context context, String sub, boolean inCache) {
		File root = inCache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
		if (root == null) {
			root = inCache ? context.getCacheDir() : context.getFilesDir();
		}
		File dir = new File(root, sub);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Absolute paths of the files in dir; empty when dir does not exist or holds no files.
	 */
	public static List<String> listSubFileList(String dir) {
		List<String> res = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					res.add(f.getAbsolutePath());
				}
			}
		}
		return res;
	}
}
