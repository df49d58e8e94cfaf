/*
 * Describes one buddy: a user id with a URI derived from it, a display name, a portrait URL, a
 * gender and an account type. These are filled either directly or from a server JSON object. Each
 * id change made here goes through setUID, which rebuilds mUri so the two stay in step.
 */
package wsd.card.auth;

import android.text.TextUtils;

import org.json.JSONObject;

import wsd.card.util.UriUtil;
import wsd.common.base.auth.UserInfo;
import wsd.common.base.uti.MyDebug;

public class BuddyInfo extends UserInfo{
    public USER_TYPE mUserType;
    public String   mPortraitURL;
    public String   mUri;
    
    public BuddyInfo(){}
    public BuddyInfo(USER_TYPE type) {
        mUserType = type;
        mUri = UriUtil.createUserUri(getUID());
    }
    
    public void setUID(String uid)
    {
        super.setUID(uid);
        // Recomputed on every id change so mUri follows the id set through this method.
        mUri = UriUtil.createUserUri(getUID());
    }
    
    public  void initFromServerJSON(JSONObject jObj)
    {
        if (jObj != null)
        {
            setUID(jObj.optString("user_id"));
            mName = jObj.optString("display_name");
            mPortraitURL = jObj.optString("portrait");
            // Only an exact match of the male marker gives MALE; any other value gives FEMALE,
            // including a missing key, which optString turns into an empty string.
            if (TextUtils.equals(jObj.optString("gender"), "男"))
            {
                mGender = UserInfo.GENDER.MALE;
            }
            else
            {
                mGender = UserInfo.GENDER.FEMALE;
            }
            String typeStr = jObj.optString("user_type");
            // A missing or unknown user_type makes valueOf throw; the error is logged and the
            // default U_GNIUS is kept.
            USER_TYPE tType = USER_TYPE.U_GNIUS;
            try
            {
                tType = USER_TYPE.valueOf(typeStr);
            }
            catch(Exception e)
            {
                MyDebug.e("Invalide user_type:"+typeStr);
                e.printStackTrace();
            }
            mUserType = tType;
        }
    }

    public static BuddyInfo createFromServerJson(JSONObject jObj)
    {
        // Null input returns null rather than an empty buddy.
        BuddyInfo res = null;
        if (jObj != null)
        {
            res = new BuddyInfo();
            res.initFromServerJSON(jObj);
        }
        return res;
    }
}
