/*
 * The card store. Each card has a row in an SQLite table (its base info: uuid, type, creator,
 * status, holder and times) and, under the app's files dir, its info.json (the full CardInfo as
 * CardInfo.toJSONObj writes it) in getCardInfoDir and its pictures in getCardResDir. The row is
 * what the lists count and page through; a row may exist before its info.json has been
 * downloaded. The row also holds the card's current status and holder, which the list syncs
 * update without touching info.json.
 */
package wsd.card.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import wsd.card.CustomerApp;
import wsd.common.base.uti.MyDebug;

public class CertiManager {

	public static final String CARD_INFO_FILE = "info.json";

	private static final String DIR_CARD_INFO = "card_info";
	private static final String DIR_CARD_RES = "card_res";

	private static final String BASE_COLUMNS = "card_uuid,card_type,creator_id,create_time,card_status,holder_id,hold_time";

	private static CertiManager sGlobalInstance = null;

	/**
	 * Creates the single instance lazily and keeps only the application context.
	 */
	public static synchronized CertiManager getInstance(Context tContext) {
		if (null == sGlobalInstance) {
			sGlobalInstance = new CertiManager(tContext.getApplicationContext());
		}
		return sGlobalInstance;
	}

	/**
	 * One row of a type list: a card type and how many cards of it there are.
	 */
	public static class TypeCardRecordInfo {
		public String mType;
		public int mCardCount;
	}

	private Context mContext = null;
	private CardDatabaseHelper mDBHelper = null;

	private CertiManager(Context tContext) {
		mContext = tContext;
		mDBHelper = new CardDatabaseHelper(mContext);
	}

	/**
	 * Directory of the card's pictures, ending with a separator; every file in it belongs to the
	 * card.
	 */
	public static String getCardResDir(String uuid) {
		return getCardDir(DIR_CARD_RES, uuid);
	}

	/**
	 * Directory of the card's info.json, ending with a separator.
	 */
	public static String getCardInfoDir(String uuid) {
		return getCardDir(DIR_CARD_INFO, uuid);
	}

	private static String getCardDir(String root, String uuid) {
		File dir = new File(new File(CustomerApp.sGlobalContext.getFilesDir(), root), uuid);
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * Reads the card's info.json; null when it is missing or unreadable. When the card has a row,
	 * the row's status, holder and hold time win over those in the file.
	 */
	public CardInfo loadCardInfoByUUID(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			return null;
		}
		File file = new File(getCardInfoDir(uuid) + CARD_INFO_FILE);
		if (!file.exists()) {
			return null;
		}
		CardInfo ci = CardInfo.createCardInfoFromJSONStr(readFile(file));
		CardBaseInfo cbi = ci == null ? null : dbGetCardBaseInfoByUUID(uuid);
		if (cbi != null) {
			ci.setCardStatus(cbi.getCardStatus());
			ci.setHolderID(cbi.getHolderID());
			ci.setHoldTime(cbi.getHoldTime());
		}
		return ci;
	}

	/**
	 * Stores the card: its row is updated (or inserted when there is none) and its info.json
	 * rewritten.
	 */
	public boolean addOrUpdateNewCardInfo(CardInfo ci) {
		if (ci == null || TextUtils.isEmpty(ci.getUUID())) {
			return false;
		}
		SQLiteDatabase writeDB = mDBHelper.getWritableDatabase();
		int tCount = writeDB.update(CardDatabaseHelper.DB_TABLE_CARD, toContentValues(ci), "card_uuid=?",
				new String[] { ci.getUUID() });
		boolean bRes = tCount > 0 || dbInsertCardBaseInfo(ci);
		if (bRes) {
			File dir = new File(getCardInfoDir(ci.getUUID()));
			dir.mkdirs();
			bRes = writeFile(new File(dir, CARD_INFO_FILE), ci.toJSONObj().toString());
		}
		return bRes;
	}

	/**
	 * Removes the card entirely: its row, its info.json and its pictures.
	 */
	public void deleteCardInfoByUUID(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			return;
		}
		dbRemoveCardInfoByUUID(uuid);
		deleteDir(new File(getCardInfoDir(uuid)));
		deleteDir(new File(getCardResDir(uuid)));
	}

	/**
	 * Removes the card's row only; returns true if there was one.
	 */
	public boolean dbRemoveCardInfoByUUID(String uuid) {
		SQLiteDatabase writeDB = mDBHelper.getWritableDatabase();
		final int tCount = writeDB.delete(CardDatabaseHelper.DB_TABLE_CARD, "card_uuid=?",
				new String[] { uuid });
		return tCount > 0;
	}

	/**
	 * Adds a row for the card (its files are not touched).
	 */
	public boolean dbInsertCardBaseInfo(CardBaseInfo cbi) {
		if (cbi == null || TextUtils.isEmpty(cbi.getUUID())) {
			return false;
		}
		SQLiteDatabase writeDB = mDBHelper.getWritableDatabase();
		long tid = writeDB.insert(CardDatabaseHelper.DB_TABLE_CARD, null, toContentValues(cbi));
		return tid >= 0;
	}

	public CardBaseInfo dbGetCardBaseInfoByUUID(String uuid) {
		List<CardBaseInfo> res = queryBaseInfo("card_uuid=?", new String[] { uuid }, null, "1");
		return res.isEmpty() ? null : res.get(0);
	}

	/**
	 * Cards of the type created by the user, newest first.
	 */
	public List<CardBaseInfo> dbGetCardBaseInfoByCreatorAndType(String uid, String type) {
		return queryBaseInfo("creator_id=? AND card_type=?", new String[] { uid, type },
				"create_time DESC, _id DESC", null);
	}

	/**
	 * Cards of the type held by the user, most recently received first.
	 */
	public List<CardBaseInfo> dbGetCardBaseInfoByHolderAndType(String uid, String type) {
		return queryBaseInfo("holder_id=? AND card_type=?", new String[] { uid, type },
				"hold_time DESC, _id DESC", null);
	}

	/**
	 * The first card of dbGetCardBaseInfoByCreatorAndType, or null.
	 */
	public CardBaseInfo dbGetFirstSendCardByType(String uid, String type) {
		List<CardBaseInfo> res = queryBaseInfo("creator_id=? AND card_type=?", new String[] { uid, type },
				"create_time DESC, _id DESC", "1");
		return res.isEmpty() ? null : res.get(0);
	}

	/**
	 * The first card of dbGetCardBaseInfoByHolderAndType, or null.
	 */
	public CardBaseInfo dbGetFirstReceivCardByType(String uid, String type) {
		List<CardBaseInfo> res = queryBaseInfo("holder_id=? AND card_type=?", new String[] { uid, type },
				"hold_time DESC, _id DESC", "1");
		return res.isEmpty() ? null : res.get(0);
	}

	/**
	 * The types of the cards the user created, with a count each, by type name.
	 */
	public List<TypeCardRecordInfo> dbGetTypeCardRecordByCreator(String uid) {
		return queryTypeCount("creator_id", uid);
	}

	/**
	 * The types of the cards the user holds, with a count each, by type name.
	 */
	public List<TypeCardRecordInfo> dbGetTypeCardRecordByHolder(String uid) {
		return queryTypeCount("holder_id", uid);
	}

	private List<TypeCardRecordInfo> queryTypeCount(String userColumn, String uid) {
		List<TypeCardRecordInfo> res = new ArrayList<TypeCardRecordInfo>();
		SQLiteDatabase readDB = mDBHelper.getReadableDatabase();
		final String rawSQL = String.format("SELECT card_type, COUNT(*) AS card_count FROM %s"
				+ " WHERE %s = ? GROUP BY card_type ORDER BY card_type", CardDatabaseHelper.DB_TABLE_CARD,
				userColumn);
		Cursor c = readDB.rawQuery(rawSQL, new String[] { uid });
		while (c.moveToNext()) {
			TypeCardRecordInfo tcri = new TypeCardRecordInfo();
			tcri.mType = c.getString(c.getColumnIndex("card_type"));
			tcri.mCardCount = c.getInt(c.getColumnIndex("card_count"));
			res.add(tcri);
		}
		c.close();
		return res;
	}

	private List<CardBaseInfo> queryBaseInfo(String selection, String[] args, String orderBy, String limit) {
		List<CardBaseInfo> res = new ArrayList<CardBaseInfo>();
		SQLiteDatabase readDB = mDBHelper.getReadableDatabase();
		Cursor c = readDB.query(CardDatabaseHelper.DB_TABLE_CARD, BASE_COLUMNS.split(","), selection, args,
				null, null, orderBy, limit);
		while (c.moveToNext()) {
			res.add(CardBaseInfo.createBaseInfo(c.getString(c.getColumnIndex("creator_id")),
					c.getLong(c.getColumnIndex("create_time")), c.getString(c.getColumnIndex("card_type")),
					c.getString(c.getColumnIndex("card_uuid")),
					statusFromIndex(c.getInt(c.getColumnIndex("card_status"))),
					c.getString(c.getColumnIndex("holder_id")), c.getLong(c.getColumnIndex("hold_time"))));
		}
		c.close();
		return res;
	}

	private static ContentValues toContentValues(CardBaseInfo cbi) {
		ContentValues cv = new ContentValues();
		cv.put("card_uuid", cbi.getUUID());
		cv.put("card_type", cbi.getCardType());
		cv.put("creator_id", cbi.getCreatorID());
		cv.put("create_time", cbi.getCreateTime());
		cv.put("card_status", (cbi.getCardStatus() == null ? CardStatus.CREATED : cbi.getCardStatus()).getValueIndex());
		cv.put("holder_id", cbi.getHolderID());
		cv.put("hold_time", cbi.getHoldTime());
		return cv;
	}

	private static CardStatus statusFromIndex(int index) {
		for (CardStatus cs : CardStatus.values()) {
			if (cs.getValueIndex() == index) {
				return cs;
			}
		}
		return CardStatus.CREATED;
	}

	private static String readFile(File file) {
		String strRes = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readCount;
			while ((readCount = is.read(buffer)) > 0) {
				bao.write(buffer, 0, readCount);
			}
			strRes = bao.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		return strRes;
	}

	private static boolean writeFile(File file, String content) {
		boolean bRes = false;
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			os.write(content.getBytes("UTF-8"));
			os.flush();
			bRes = true;
		} catch (IOException e) {
			MyDebug.e("Can not write card file: " + file, e);
		} finally {
			closeQuietly(os);
		}
		return bRes;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the files in dir, then dir itself.
	 */
	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Holds the card_base table: one row per card with the fields of CardBaseInfo; card_status is
	 * CardStatus.getValueIndex().
	 */
	private static class CardDatabaseHelper extends SQLiteOpenHelper {
		public final static int DATABASE_VERSION = 100;
		public final static String DB_NAME = "card_info.db";
		public static final String DB_TABLE_CARD = "card_base";

		private final static String CREATE_CARD_TABLE = "CREATE TABLE " + DB_TABLE_CARD
				+ " (_id INTEGER PRIMARY KEY," + "card_uuid TEXT," + "card_type TEXT,"
				+ "creator_id TEXT," + "create_time INTEGER," + "card_status INTEGER,"
				+ "holder_id TEXT," + "hold_time INTEGER" + ")";

		private CardDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_CARD_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_CARD);
			db.execSQL(CREATE_CARD_TABLE);
		}
	}
}
