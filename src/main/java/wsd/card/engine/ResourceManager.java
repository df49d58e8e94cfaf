/*
 * Manages card images through three stores: an in-memory cache of soft references, PNG files in
 * each card's resource directory, and an SQLite table that maps a picture URI to its file.
 * getBitmapFromURI is the main read path. It tries memory first. For picture URIs it then tries
 * the file recorded in the table, and if that yields nothing it asks RemoteInfoLoader to fetch the
 * image in the background. Any other name is tried as a drawable resource and then as an asset
 * whose leading bytes pass through decode. saveCardBitmap and deleteBitmapByURI keep the files and
 * the table rows in step.
 */
package wsd.card.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import wsd.card.CustomerApp;
import wsd.card.RemoteInfoLoader;
import wsd.card.util.ImageToSdCard;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.UriUtil;
import wsd.common.base.uti.FileUti;

public class ResourceManager {

	/**
	 * XOR key used by decode and encode; only as many leading bytes as this string has are ever
	 * changed.
	 */
	private static final String ENCRYPTION_KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final SimpleDateFormat SDF_PIC_NAME = new SimpleDateFormat(
			"yyyy_MM_dd_HH_mm_ss_SSS");

	private static ResourceManager sGlobalInstance = null;

	/**
	 * Creates the single instance lazily and keeps only the application context, so an Activity
	 * passed in is not held.
	 */
	public static ResourceManager getInstance(Context tContext) {
		if (null == sGlobalInstance) {
			sGlobalInstance = new ResourceManager(tContext.getApplicationContext());
		}
		return sGlobalInstance;
	}

	private Context mContext = null;
	private PicDatabaseHelper mDBHelper = null;

	private ResourceManager(Context tContext) {
		mContext = tContext;
		mDBHelper = new PicDatabaseHelper(mContext);
	}

	/**
	 * Keyed by the URI or name given to getBitmapFromURI; the system may clear a soft reference,
	 * leaving an entry whose get() returns null.
	 */
	private HashMap<String, SoftReference<Bitmap>> mMemoryCache = new HashMap<String, SoftReference<Bitmap>>();

	public static String getResFileName(String inputID) {
		return String.format("%s.png", inputID);
	}

	/**
	 * 由资源文件路径，反向解析设置输入项ID
	 * */
	public static String parseResInputID(String resFilePath) {
		// Returns whatever follows the last separator, extension included: "/sd/c1/logo.png" gives
		// "logo.png". A path with no separator gives "", and a null or empty path gives null.
		String strRes = null;
		if (TextUtils.isEmpty(resFilePath)) {
			return strRes;
		}
		int id = resFilePath.lastIndexOf(File.separator);
		if (id < 0 || id > resFilePath.length()) {
			strRes = "";
		} else {
			strRes = resFilePath.substring(id + 1);
		}
		return strRes;
	}

	public Typeface getTypeFace(String typefaceName) {
		// Always returns null; TypefaceFactory.getTypeFace is what resolves names to typefaces.
		MyDebug.ntImp();
		return null;
	}

	/**
	 * @param cardID
	 * @param inputID
	 * @param bmSrc
	 *            (不会被回收）
	 * @return 保存成功返回图片ID，否则返回null
	 */
	public String saveCardBitmap(String cardID, String inputID, Bitmap bmSrc) {
		// The PNG is written before the row is inserted. If the insert fails, null is returned but
		// the file stays on disk. A picture saved again for the input replaces its row and its
		// cached bitmap.
		String strRes = null;
		String localPath = getLocalPicRootDir(cardID);
		String fileName = getResFileName(inputID);
		if (ImageToSdCard.savePngToPath(localPath, bmSrc, fileName)) {
			String newURI = UriUtil.createPicURI(cardID, fileName);
			mMemoryCache.remove(newURI);
			deletePicRecord(newURI);
			if (insertNewPicDBRecord(newURI, localPath, fileName)) {
				strRes = newURI;
			} else {
				MyDebug.e("insertNewPicDBRecord FAILED: " + "localPath: " + localPath + " fileName:"
						+ fileName);
			}
		} else {
			MyDebug.e("saveBitmapAsJpegToLocalFile FAILED: " + "localPath: " + localPath
					+ " fileName:" + fileName);
		}
		return strRes;
	}

	/**
	 * 删除图片资源（同时删除数据库记录和本地缓存）
	 * */
	public boolean deleteBitmapByURI(String strURI) {
		// The file goes first and the row second. If the file can't be deleted, the row is kept
		// and false is returned, so the URI still resolves to its path.
		boolean bRes = false;
		if (false == TextUtils.isEmpty(strURI)) {
			mMemoryCache.remove(strURI);
			String localPath = this.getPicLocalPathFromDB(strURI);
			if (TextUtils.isEmpty(localPath)) {
				MyDebug.e("Can not find target picURI record: " + strURI);
			} else {
				// 1.删除文件
				File file = new File(localPath);
				if (file.delete()) {
					// 2.删除数据库记录
					bRes = deletePicRecord(strURI);
				} else {
					MyDebug.e("Can not delete local file: " + localPath);
				}
			}
		}
		return bRes;
	}

	public List<String> getLocalResFileListByCard(String cardID) {
		return FileUti.listSubFileList(getLocalPicRootDir(cardID));
	}

	/**
	 * A picture URI with no usable local file returns null at once; the started service fetches it
	 * and a later call can then find it. Non-picture names never trigger a download.
	 */
	public Bitmap getBitmapFromURI(String strURI) {
		Bitmap btRes = null;
		if (TextUtils.isEmpty(strURI))
			return btRes;

		SoftReference<Bitmap> refBit = mMemoryCache.get(strURI);// 首先，在内存中查找
		if (refBit != null) {
			// A cleared reference is dropped from the map so that the lookups below run again.
			btRes = refBit.get();
			if (null == btRes) {
				mMemoryCache.remove(strURI);
			}
		}

		final boolean isPicUri = UriUtil.checkIfPicUri(strURI);
		if (btRes == null && isPicUri) { // 内存缓存中没有（或者缓存中的图片已释放)
			String localPath = this.getPicLocalPathFromDB(strURI);
			if (false == TextUtils.isEmpty(localPath)) {
				// 在本地sd卡缓存中查找
				btRes = ImageToSdCard.makeBitmapFromFile(localPath, 0, 0);
			}
			if (btRes == null) {// 在线查找
				Intent i = new Intent(mContext, RemoteInfoLoader.class);
				i.putExtra("act_type", "wsd.card.ACT_LOAD_RES");
				i.putExtra("res_uri", strURI);
				mContext.startService(i);
			}
		}

		if (btRes == null && !isPicUri) { // drawable resource
			// R.drawable.class中查找
			Resources res = CustomerApp.sGlobalContext.getResources();
			// Looks the name up as a drawable in the app's own package; 0 means no such resource.
			int resID = res.getIdentifier(strURI, "drawable", mContext.getPackageName());
			if (resID > 0) {
				btRes = loadBitmapFromRes(resID);
			}
		}
		if (btRes == null && !isPicUri) { // asset resource
			btRes = loadBitmapFromAsset(strURI);
		}

		if (refBit == null && null != btRes) {
			mMemoryCache.put(strURI, new SoftReference<Bitmap>(btRes));
		}
		return btRes;
	}

	private Bitmap loadBitmapFromAsset(String assetName) {
		// The asset's leading bytes are XORed back by decode before BitmapFactory sees them, so
		// assets read here must have been stored through encode.
		AssetManager am = CustomerApp.sGlobalContext.getAssets();
		Bitmap btRes = null;
		InputStream is;
		try {
			is = am.open(assetName);
			if (null != is) {
				byte[] btArray = readBitmapDataFromStream(is);
				this.decode(btArray);// 进行解密
				if (null != btArray) {
					btRes = makeBitmapFromBuffer(btArray, 0, 0);
				}
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return btRes;
	}

	private Bitmap loadBitmapFromRes(int resID) {
		Resources res = CustomerApp.sGlobalContext.getResources();
		// The cast needs the resource to be a bitmap drawable; any other drawable type throws
		// ClassCastException.
		BitmapDrawable bd = (BitmapDrawable) res.getDrawable(resID);
		return bd.getBitmap();
	}

	private String getPicLocalPathFromDB(String strURI) {
		// Only the first matching row is used. The stored directory and file name are joined with
		// one separator: "/sd/c1" and "a.png" give "/sd/c1/a.png", and so does "/sd/c1/". Returns
		// null when no row matches.
		String strRes = null;
		SQLiteDatabase readDB = mDBHelper.getReadableDatabase();
		final String rawSQL = String.format("SELECT local_path,file_name " + " FROM %s"
				+ " WHERE pic_uri = ?", PicDatabaseHelper.DB_TABLE_LOCAL_PIC);
		Cursor c = readDB.rawQuery(rawSQL, new String[] { strURI });
		if (c.moveToFirst()) {
			String local_path = c.getString(c.getColumnIndex("local_path"));
			String file_name = c.getString(c.getColumnIndex("file_name"));
			// 路径格式检查
			if (local_path.endsWith(File.separator)) {
				strRes = local_path + file_name;
			} else {
				strRes = local_path + File.separator + file_name;
			}
		}
		c.close();
		return strRes;
	}

	private boolean deletePicRecord(String pic_uri) {
		// Returns true only if at least one row with this URI was removed.
		SQLiteDatabase writeDB = mDBHelper.getWritableDatabase();
		String rawSQL = "pic_uri=?";
		final int tCount = writeDB.delete(PicDatabaseHelper.DB_TABLE_LOCAL_PIC, rawSQL,
				new String[] { pic_uri });
		return tCount > 0;
	}

	public boolean insertNewPicDBRecord(String pic_uri, String local_path, String file_name) {
		// All three strings must be non-empty, otherwise nothing is written. pic_uri has no unique
		// constraint, so saving the same URI twice adds a second row.
		boolean bRes = false;
		if (false == TextUtils.isEmpty(pic_uri) && false == TextUtils.isEmpty(local_path)
				&& false == TextUtils.isEmpty(file_name)) {
			ContentValues cv = new ContentValues();
			cv.put("pic_uri", pic_uri);
			cv.put("local_path", local_path);
			cv.put("file_name", file_name);
			cv.put("save_time", System.currentTimeMillis());
			SQLiteDatabase writeDB = mDBHelper.getWritableDatabase();
			long tid = writeDB.insert(PicDatabaseHelper.DB_TABLE_LOCAL_PIC, "", cv);
			// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
			if (tid >= 0) {
				bRes = true;
			}
		}
		return bRes;
	}

	private String getLocalPicRootDir(String cardID) {
		return CertiManager.getCardResDir(cardID);
	}

	private static Bitmap makeBitmapFromBuffer(byte[] bBuffer, int width, int height) {
		// Decodes twice: first only the bounds, to pick a sample size, then the pixels.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bBuffer, 0, bBuffer.length, o);

		// A width of 0 or less, as loadBitmapFromAsset passes, means the full image width.
		if (width <= 0) {
			width = o.outWidth;
		} else if (o.outWidth < width) {
			width = o.outWidth;
		}
		// the requested height is not taken into account
		int actHeight = 0;
		if (actHeight <= 0) {
			actHeight = o.outHeight;
		} else if (o.outHeight < height) {
			actHeight = o.outHeight;
		} else {
			actHeight = height;
		}

		// The sample size is the larger of the width and height ratios, rounded down to a power of
		// two. With the 0,0 arguments both ratios are 1, the loop doesn't run and temp/2 gives 1,
		// so the image decodes at full size.
		int be = Math.round(o.outWidth / width);
		if (be < Math.round(o.outHeight / actHeight)) {
			be = Math.round(o.outHeight / actHeight);
		}
		if (be > 0) {
			int temp = 2;
			while (temp < be) {
				temp *= 2;
			}
			be = temp / 2;
		} else {
			be = 1;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = be;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		o2.inJustDecodeBounds = false;

		MyDebug.i("options.inSampleSize" + o2.inSampleSize);

		return BitmapFactory.decodeByteArray(bBuffer, 0, bBuffer.length, o2);

	}

	private byte[] readBitmapDataFromStream(InputStream is) {
		// Copies the stream in 1 KB chunks until read returns 0 or -1 and returns all the bytes
		// read; the caller closes the stream.
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readCount = 0;
		try {
			while ((readCount = is.read(buffer)) > 0) {
				bao.write(buffer, 0, readCount);
			}
			bao.flush();
			buffer = bao.toByteArray();
			bao.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * XORs bytes 0..n-1 in place with the key, where n is the smaller of the array length and the
	 * key length; later bytes are unchanged.
	 */
	public void decode(byte[] value) {
		if (null != value) {
			long decodeSize = value.length;
			byte[] keyBuffer = ENCRYPTION_KEY.getBytes();
			if (decodeSize > keyBuffer.length) {
				decodeSize = keyBuffer.length;
			}
			for (int i = 0; i < decodeSize; i++) {
				value[i] = (byte) (value[i] ^ keyBuffer[i]);
			}
		}
	}

	/**
	 * Does the same work as decode; XOR is its own inverse, so encode then decode restores the
	 * original bytes.
	 */
	public void encode(byte[] value) {
		if (null != value) {
			long decodeSize = value.length;
			byte[] keyBuffer = ENCRYPTION_KEY.getBytes();
			if (decodeSize > keyBuffer.length) {
				decodeSize = keyBuffer.length;
			}
			for (int i = 0; i < decodeSize; i++) {
				value[i] = (byte) (value[i] ^ keyBuffer[i]);
			}
		}
	}

	/**
	 * Holds the local_pic table that maps a picture URI to the directory and file name it was
	 * saved under.
	 */
	private static class PicDatabaseHelper extends SQLiteOpenHelper {
		public final static int DATABASE_VERSION = 100;
		public final static String DB_NAME = "pic_local_path.db";
		public static final String DB_TABLE_LOCAL_PIC = "local_pic";

		private final static String CREATE_LOCAL_PIC_TABLE = "CREATE TABLE " + DB_TABLE_LOCAL_PIC
				+ " (_id INTEGER PRIMARY KEY," + "pic_uri TEXT," + "local_path TEXT,"
				+ "file_name TEXT," + "save_time INTEGER," + "expires INTEGER," + "option1 TEXT"
				+ ")";

		private PicDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_LOCAL_PIC_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, so every stored URI-to-file mapping is lost while the
			// image files stay on disk.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_LOCAL_PIC);
			db.execSQL(CREATE_LOCAL_PIC_TABLE);
		}
	}
}
