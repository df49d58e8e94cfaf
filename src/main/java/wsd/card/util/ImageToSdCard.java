package wsd.card.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wsd.card.CustomerApp;

/**
 * Writes bitmaps to files and reads them back.
 */
public class ImageToSdCard {
	/**
	 * Saves bmp as a JPEG file name in dir (created when missing).
	 */
	public static boolean saveBmpToPath(String dir, Bitmap bmp, String name, int quality) {
		return saveToPath(dir, bmp, name, Bitmap.CompressFormat.JPEG, quality);
	}

	/**
	 * Saves bmp as a PNG file name in dir (created when missing).
	 */
	public static boolean savePngToPath(String dir, Bitmap bmp, String name) {
		return saveToPath(dir, bmp, name, Bitmap.CompressFormat.PNG, 100);
	}

	private static boolean saveToPath(String dir, Bitmap bmp, String name,
			Bitmap.CompressFormat format, int quality) {
		if (bmp == null || dir == null || name == null) {
			return false;
		}
		File fDir = new File(dir);
		if (!fDir.exists()) {
			fDir.mkdirs();
		}
		boolean bRes = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(fDir, name));
			bRes = bmp.compress(format, quality, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			bRes = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bRes;
	}

	/**
	 * Decodes the file at path, scaled down by a power of two so that it is not much larger than
	 * w x h; 0 (or less) for w and h decodes it at full size. Null when the file can't be read.
	 */
	public static Bitmap makeBitmapFromFile(String path, int w, int h) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		if (w > 0 && h > 0) {
			while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o2);
	}

	/**
	 * Decodes the picture behind a content or file uri; null when it can't be read.
	 */
	public static Bitmap makeBitmapFromUri(Uri uri) {
		Bitmap bmp = null;
		InputStream is = null;
		try {
			is = CustomerApp.sGlobalContext.getContentResolver().openInputStream(uri);
			if (is != null) {
				bmp = BitmapFactory.decodeStream(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
}
