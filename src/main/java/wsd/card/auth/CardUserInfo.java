/*
 * Extends the buddy record with the signed-in user's push id and third-party login credentials.
 * Instances are built in one of two ways. From server JSON, the base fields are parsed first and
 * the third-party id and token are added after. From a QQ, Weibo or Weixin login result map, each
 * factory sets the account type, profile fields and credentials, and finally uses the third-party
 * openid as the user id.
 */
package wsd.card.auth;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import wsd.common.base.auth.UserInfo;

public class CardUserInfo extends BuddyInfo{
    public String mPushID;
    public ThirdUserInfo  mThirdUserInfo;
    
    public CardUserInfo()
    {
        // Defaults to U_GNIUS, so a guest from createGuestUser carries that type until it is
        // changed.
        super(USER_TYPE.U_GNIUS);
    }
    
    public static CardUserInfo createGuestUser()
    {
        CardUserInfo res = new CardUserInfo();
        return res;
    }
    
    public  void initFromServerJSON(JSONObject jObj)
    {
        if (jObj != null)
        {
            super.initFromServerJSON(jObj);
            ThirdUserInfo tui = new ThirdUserInfo();
            tui.mOpenID = jObj.optString("third_id");
            // optString yields empty strings when these keys are absent, so mThirdUserInfo is
            // non-null after any non-null JSON.
            tui.mAccessToken = jObj.optString("third_token");
            mThirdUserInfo = tui;
        }
    }

    public static BuddyInfo createFromServerJson(JSONObject object)
    {
    	// Hides BuddyInfo's static factory, so calls made through this class build a CardUserInfo,
    	// returned under the base type.
    	return createCardUserFromServerJson(object);
    }
    
    public static final CardUserInfo createFromQQ(Map<String,String> qqData)
    {
        CardUserInfo res = null;
        // Returns null unless the map has an openid key; a key that is present but holds a null
        // value still passes.
        if (qqData != null && qqData.containsKey("openid"))
        {
            res = new CardUserInfo();
            // The id is cleared first and replaced by the openid at the end, and each setUID call
            // rebuilds mUri.
            res.setUID("");
            res.mUserType = USER_TYPE.U_QQ;
            res.mName = qqData.get("screen_name");
            res.mPortraitURL = qqData.get("profile_image_url");
            // Only an exact male marker gives MALE; a missing or different value gives FEMALE.
            if(TextUtils.equals(qqData.get("gender"), "男"))
            {
                res.mGender = UserInfo.GENDER.MALE;
            }else
            {
                res.mGender = UserInfo.GENDER.FEMALE;
            }
            
            ThirdUserInfo tui = new ThirdUserInfo();
            tui.mOpenID = qqData.get("openid");
            tui.mAccessToken = qqData.get("access_token");
            res.mThirdUserInfo = tui;
            res.setUID(tui.mOpenID);
        }
        return res;
    }
    
    public static final CardUserInfo createFromWeibo(Map<String,String> weiboData)
    {
        CardUserInfo res = null;
        if (weiboData != null && weiboData.containsKey("openid"))
        {
            res = new CardUserInfo();
            res.setUID("");
            res.mUserType = USER_TYPE.U_WEIBO;
            res.mName = weiboData.get("screen_name");
            res.mPortraitURL = weiboData.get("profile_image_url");
            if(TextUtils.equals(weiboData.get("gender"), "男"))
            {
                res.mGender = UserInfo.GENDER.MALE;
            }else
            {
                res.mGender = UserInfo.GENDER.FEMALE;
            }
            
            ThirdUserInfo tui = new ThirdUserInfo();
            tui.mOpenID = weiboData.get("openid");
            tui.mAccessToken = weiboData.get("access_token");
            res.mThirdUserInfo = tui;
            res.setUID(tui.mOpenID);
        }
        return res;
    }
    
    public static final CardUserInfo createFromWeixin(Map<String,String> weixinData)
    {
        CardUserInfo res = null;
        if (weixinData != null && weixinData.containsKey("openid"))
        {
            res = new CardUserInfo();
            res.setUID("");
            res.mUserType = USER_TYPE.U_WEIXIN;
            // Weixin data uses nickname and headimgurl where the other factories read screen_name
            // and profile_image_url.
            res.mName = weixinData.get("nickname");
            res.mPortraitURL = weixinData.get("headimgurl");
            // Gender comes from the sex key, where "1" maps to MALE and anything else to FEMALE.
            if(TextUtils.equals(weixinData.get("sex"), "1"))
            {
                res.mGender = UserInfo.GENDER.MALE;
            }else
            {
                res.mGender = UserInfo.GENDER.FEMALE;
            }
            
            ThirdUserInfo tui = new ThirdUserInfo();
            tui.mOpenID = weixinData.get("openid");
            tui.mAccessToken = weixinData.get("access_token");
            res.mThirdUserInfo = tui;
            res.setUID(tui.mOpenID);
        }
        return res;
    }
    
	public static CardUserInfo createCardUserFromServerJson(JSONObject jObj) {
		CardUserInfo res = null;
		if (jObj != null) {
			res = new CardUserInfo();
			res.initFromServerJSON(jObj);
		}
		return res;
	}
}
