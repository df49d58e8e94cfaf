/*
 * Keeps login-related data in one private SharedPreferences file named "user_list", through a
 * singleton that holds the application context. The current user is stored as fastjson text under
 * one fixed key. The password and the "appendix" string are stored per user under a prefix plus
 * the UID. Each getter reads one entry. Each reset method writes the entry, or removes it when
 * given null or empty, and returns the result of a synchronous commit.
 */
package wsd.common.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import wsd.common.base.uti.MyDebug;

public class AuthManager {

	// ==================================BASE-START
	private static final String PREF_NAME = "user_list";
	/**
	 * Fixed key holding the JSON text of the current login user; only one login user exists at a
	 * time.
	 */
	private static final String PREF_KEY_CURR_LOGIN = "curr_login";
	/**
	 * Per-user keys are this prefix followed by the UID, so UID "42" keeps its password under
	 * "psw_42" and its appendix under "appendix_42".
	 */
	private static final String PREF_KEY_PSW = "psw_";
	private static final String PREF_KEY_APPENDIX = "appendix_";

	/**
	 * Volatile so that a thread passing the unsynchronized null check sees a fully constructed
	 * instance under double-checked locking.
	 */
	private static volatile AuthManager sInstance = null;
	/**
	 * Only the first caller's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static AuthManager getInstance(Context tContext) {
		if (sInstance != null) {
			return sInstance;
		}
		synchronized(AuthManager.class) {
			if (sInstance == null) {
				sInstance = new AuthManager(tContext);
			}
			return sInstance;
		}
	}
	
	private Context mContext;
	private AuthManager(Context tContext) {
		// Holding the application context instead of the caller's keeps this long-lived singleton
		// from retaining a short-lived component such as an Activity.
		mContext = tContext.getApplicationContext();
	}
	// ==================================BASE-STOP
	
	public UserInfo getLoginUser() {
		return getLoginUser(UserInfo.class);
	}

	/** !!! 需要改写，不能保存明文 ** */
	public <T extends UserInfo> T getLoginUser(Class<T> clazz) {
		T res = null;
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String jStr = sp.getString(PREF_KEY_CURR_LOGIN, "");
		if (!TextUtils.isEmpty(jStr)) {
			try {
				res = JSON.parseObject(jStr, clazz);
				if (res == null) {
					MyDebug.e("Can not create UserInfo from jObj: " + jStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * 对当前登录人信息修改（以JSON保存在本地，传入null则清除）
	 */
	public boolean resetLoginUser(UserInfo tUI) {
		boolean success = false;
		// A non-null user must carry a non-empty UID or nothing is written; null clears the entry.
		// A fresh UserInfo has UID "000" and therefore passes this check.
		if (tUI != null && TextUtils.isEmpty(tUI.getUID())) {
			MyDebug.d("resetCurrUser: Wrong para tUI: " + tUI);
		} else {
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			String preKey = PREF_KEY_CURR_LOGIN;
			if (tUI == null) {
				ed.remove(preKey);
			} else {
				ed.putString(preKey, JSON.toJSONString(tUI));
			}
			// commit writes synchronously and returns false if the write failed, which becomes the
			// method's result.
			success = ed.commit();
		}
		return success;
	}

	/**
	 * Returns null for an empty UID, "" when no appendix is stored, and otherwise the stored value
	 * passed through deCodePsw.
	 */
	public String getSecreteAppendix(String tUID) {
		String appRes = null;
		if (TextUtils.isEmpty(tUID)) {
			MyDebug.d("getPswByUID: Wrong para tUID: " + tUID);
		} else {
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String preKey = PREF_KEY_APPENDIX + tUID;
			appRes = sp.getString(preKey, "");
			if (!TextUtils.isEmpty(appRes)) {
				appRes = deCodePsw(appRes);
			}
		}
		return appRes;
	}

	/**
	 * Mirrors getSecreteAppendix: an empty UID writes nothing and returns false, and an empty
	 * appendix removes the key instead of storing "".
	 */
	public boolean resetSecreteAppendix(String tUID, String appendix) {
		boolean success = false;
		if (TextUtils.isEmpty(tUID)) {
			MyDebug.d("resetPswByUID: Wrong para tUID: " + tUID);
		} else {
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			String preKey = PREF_KEY_APPENDIX + tUID;
			if (TextUtils.isEmpty(appendix)) {
				ed.remove(preKey);
			} else {
				ed.putString(preKey, enCodePsw(appendix));
			}
			success = ed.commit();
		}
		return success;
	}

	/** !!! 需要改写，不能保存明文 ** */
	public String getPswByUID(String tUID) {
		String pswRes = null;
		if (TextUtils.isEmpty(tUID)) {
			MyDebug.d("getPswByUID: Wrong para tUID: " + tUID);
		} else {
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String preKey = PREF_KEY_PSW + tUID;
			pswRes = sp.getString(preKey, "");
			if (!TextUtils.isEmpty(pswRes)) {
				pswRes = deCodePsw(pswRes);
			}
		}
		return pswRes;
	}

	/**
	 * 对用户密码进行修改操作（密码为空则清除）
	 */
	public boolean resetPswByUID(String token, String tUID, String psw) {
		boolean success = false;
		if (TextUtils.isEmpty(tUID)) {
			MyDebug.d("resetPswByUID: Wrong para tUID: " + tUID);
		} else {
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			String preKey = PREF_KEY_PSW + tUID;
			if (TextUtils.isEmpty(psw)) {
				ed.remove(preKey);
			} else {
				ed.putString(preKey, enCodePsw(psw));
			}
			success = ed.commit();
		}
		return success;
	}

	/** ================ util ============= **/

	/** 明文密码加密（目前原样返回） **/
	private String enCodePsw(String oldPsw) {
		// !!! 需要AES算法补充
		MyDebug.d("enCodePsw() AES is required !!!");
		return oldPsw;
	}

	/** 密文密码解密（目前原样返回） **/
	private String deCodePsw(String oldPsw) {
		// !!! 需要AES算法补充
		MyDebug.d("deCodePsw() AES is required !!!");
		return oldPsw;
	}
}
