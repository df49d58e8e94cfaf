/*
 * Keeps a local SQLite cache of each signed-in user's buddies, one row per buddy, tagged with the
 * owner's user_id and the buddy's bd_id. A single process-wide instance owns the DBOperator
 * helper. Add, list, lookup and delete calls each open the database through that helper, and rows
 * are mapped back to BuddyInfo by createBuddyInfoFromCursor. The shown code has no update path:
 * adding writes a new row, and removing deletes by owner and buddy id.
 */
package wsd.card.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * 好友管理类
 */
public class BuddyManager {

    /**
     * The volatile field and the second null check inside the lock form double-checked locking, so
     * concurrent first calls build only one instance.
     */
    private static volatile BuddyManager sInstance = null;
    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static BuddyManager getInstance(Context tContext)
    {
        if(sInstance != null)
        {
            return sInstance;
        }
        synchronized(BuddyManager.class)
        {
            if (sInstance == null)
            {
                sInstance = new BuddyManager(tContext);
            }
        }
        
        return sInstance;
    }
    
    private Context     mContext;
    private DBOperator  mDBOperator;
    
    private BuddyManager(Context tContext)
    {
        // Holding the application context keeps the singleton from pinning a short-lived
        // component.
        mContext = tContext.getApplicationContext();
        mDBOperator = new DBOperator(mContext);
    }
    
    /*
     * 清空单个用户的好友缓存
     */
    public void clearBuddy(String userID)
    {
        SQLiteDatabase writeDB = mDBOperator.getWritableDatabase();
        // String.valueOf turns a null userID into the text "null", so a null id deletes only rows
        // stored under that literal text.
        String rawSQL = String.format("DELETE FROM %s WHERE user_id=?",DBOperator.DB_TABLE_LOCAL_BUDDYS);
        writeDB.execSQL(rawSQL, new Object[]{String.valueOf(userID)});
    }
    
    public void addBuddy(String userID, BuddyInfo bi)
    {
        // bi.mUserType must be set, because a BuddyInfo from the no-argument constructor has a
        // null type and name() throws on it. The table has no key, so adding the same buddy twice
        // stores two rows.
        insertItem(userID, bi.getUID(), bi.mName,bi.mPortraitURL,bi.mUserType.name());
    }
    
    public List<BuddyInfo>  getBuddyList(String userID)
    {
        List<BuddyInfo> tRes = new ArrayList<BuddyInfo>();
        SQLiteDatabase readDB = mDBOperator.getReadableDatabase();
        // Rows come back sorted by display name in descending order; an owner with no rows yields
        // an empty list, not null.
        String rawSQL = "SELECT "+"bd_id"+", "+"bd_name"+","+"bd_portrait"+", "+"bd_type"+" "+" FROM "+
        DBOperator.DB_TABLE_LOCAL_BUDDYS+" WHERE user_id=? ORDER BY bd_name DESC";
        Cursor c = readDB.rawQuery(rawSQL, new String[]{String.valueOf(userID)});
        while(c.moveToNext())
        {
            BuddyInfo bi = this.createBuddyInfoFromCursor(c);
            if (bi != null)
            {
                tRes.add(bi);
            }
            
        }
        c.close();
        
        return tRes;
    }
    
    public BuddyInfo getBuddyInfo(String userID,String buddyID)
    {
        BuddyInfo tRes = null;
        SQLiteDatabase readDB = mDBOperator.getReadableDatabase();
        String rawSQL = "SELECT "+"bd_id"+", "+"bd_name"+","+"bd_portrait"+", "+"bd_type"+
                " "+" FROM "+
        DBOperator.DB_TABLE_LOCAL_BUDDYS+" WHERE user_id=? AND bd_id=? ORDER BY bd_name DESC";
        Cursor c = readDB.rawQuery(rawSQL, new String[]{String.valueOf(userID), String.valueOf(buddyID)});
        // Takes the first match only, so with duplicate rows the result is the first one in
        // name-descending order.
        if(c.moveToNext())
        {
             tRes = createBuddyInfoFromCursor(c);
        }
        c.close();
        return tRes;
    }
    
    public void removeBuddy(String userID, String bdID)
    {
        // The delete is skipped when either id is null or empty.
        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(bdID))
        {
            removeItemByID(userID, bdID);
        }
    }
    
    public void removeBuddy(String userID, BuddyInfo buddyInfo)
    {
        // buddyInfo must be non-null, since its id is read directly.
        removeBuddy(userID, buddyInfo.getUID());
    }
    
    private BuddyInfo createBuddyInfoFromCursor(Cursor c)
    {
        String  bd_id = c.getString(c.getColumnIndex("bd_id"));
        String  bd_name = c.getString(c.getColumnIndex("bd_name"));
        String  bd_portrait = c.getString(c.getColumnIndex("bd_portrait"));
        String  bd_type = c.getString(c.getColumnIndex("bd_type"));
        // A null or empty stored type falls back to U_GNIUS. Any other value must be a USER_TYPE
        // constant name, as addBuddy writes, or valueOf throws.
        USER_TYPE type = USER_TYPE.U_GNIUS;
        if (!TextUtils.isEmpty(bd_type)) {
        	type = USER_TYPE.valueOf(bd_type);
        }
        // Setting the type first and then calling setUID keeps mUri derived from the stored id.
        BuddyInfo res = new BuddyInfo(type);
        res.setUID(bd_id);
        res.mName = bd_name;
        res.mPortraitURL = bd_portrait;
        return res;
    }
    
    private void removeItemByID(String userID, String id)
    {
        SQLiteDatabase writeDB = mDBOperator.getWritableDatabase();
        String rawSQL = String.format("DELETE FROM %s WHERE bd_id=? AND user_id=?",DBOperator.DB_TABLE_LOCAL_BUDDYS);
        // Deletes every row for that owner and buddy pair, so duplicates left by repeated adds are
        // all removed.
        writeDB.execSQL(rawSQL, new Object[]{String.valueOf(id), String.valueOf(userID)});
    }
    
    private long insertItem(String user_id, String bd_id,
            String bd_name, String bd_portrait, String bd_type) {
        
        SQLiteDatabase writeDB = mDBOperator.getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        // Empty values are left out of the row, so those columns stay NULL and read back as null
        // fields.
        if (!TextUtils.isEmpty(bd_id))
        {
            cv.put("bd_id", bd_id);
        }
        if (!TextUtils.isEmpty(user_id))
        {
            cv.put("user_id", user_id);
        }
        if (!TextUtils.isEmpty(bd_name))
        {
            cv.put("bd_name", bd_name);
        }
        if (!TextUtils.isEmpty(bd_portrait))
        {
            cv.put("bd_portrait", bd_portrait);
        }
        if (!TextUtils.isEmpty(bd_type))
        {
            cv.put("bd_type", bd_type);
        }
      // Returns the new row id, or -1 if the insert fails; addBuddy discards this value.
      return writeDB.insert(DBOperator.DB_TABLE_LOCAL_BUDDYS, "", cv);
    }
    
    private static class DBOperator extends SQLiteOpenHelper
    {
        public static final String DB_NAME = "buddy_list.db";
        public static final int DATABASE_VERSION = 100;
        public static final String DB_TABLE_LOCAL_BUDDYS = "local_buddys";
        private static final String CREATE_LOCAL_BUDDYS_TABLE =
                "CREATE TABLE "+DB_TABLE_LOCAL_BUDDYS+" ("+
                "bd_id"+" "+"TEXT"+","+
                "user_id"+" "+"TEXT"+","+
                "bd_name"+" "+"TEXT"+","+
                "bd_portrait"+" "+"TEXT"+","+
                "bd_type"+" "+"TEXT"+","+
                "option1"+" "+"TEXT"+")";

        private DBOperator(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOCAL_BUDDYS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, discarding every cached buddy, and then
            // recreates it empty.
            db.execSQL(" DROP TABLE IF EXISTS " + DB_TABLE_LOCAL_BUDDYS);
            db.execSQL(CREATE_LOCAL_BUDDYS_TABLE);
        }
   }
}
