/*
 * Extends the base card record with input values per page: each page index maps to a map from
 * input key to value. createByType starts a new card stamped with the logged-in user's UID, or
 * "unknown" when nobody is logged in. Values are set one at a time through resetPageItemValue and
 * travel in JSON under "mPageValues", with page indexes as string keys. The static factories hide
 * the base ones, so parsing through this class builds a CardInfo.
 */
package wsd.card.engine;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wsd.card.CustomerApp;
import wsd.card.auth.CardUserInfo;
import wsd.common.base.auth.AuthManager;

/*
 * 卡片内容，分页，每页输入组件和输入内容一一对应
 */
public class CardInfo  extends CardBaseInfo {
	
	/**
	 * Created lazily on the first write or when parsed JSON has page values; null means no page
	 * was ever set.
	 */
	private Map<Integer, Map<String, String>> mPageValues;

	public static CardInfo createByType(String cardType) {
		CardUserInfo cui = AuthManager.getInstance(CustomerApp.sGlobalContext).getLoginUser(CardUserInfo.class);
		String creatorID = "unknown";
		if (cui != null) {
			creatorID = cui.getUID();
		}
		return new CardInfo(cardType, creatorID);
	}

	private CardInfo() {
		//init empty cardinfo
		super(null, null);
	}

	private CardInfo(String cardType, String creatorID) {
		super(creatorID, cardType);
	}

	private CardInfo(String cardType, String creatorID, String uuid) {
		super(creatorID, cardType, uuid);
	}

	/**
	 * Returns the stored map itself, so changes to it write through; null when the page has no
	 * map.
	 */
	public Map<String, String> getPageValue(int pageIndex) {
		return mPageValues != null ? mPageValues.get(pageIndex) : null;
	}

	/**
	 * An empty key is ignored; an empty or null value removes the key but keeps the page map,
	 * possibly empty. Example: (2, "name", "A") then (2, "name", "") leaves page 2 with an empty
	 * map.
	 */
	@SuppressLint("UseSparseArrays")
	public void resetPageItemValue(int pageIndex, String inputKey, String inputValue) {
		if (!TextUtils.isEmpty(inputKey)) {
			if (mPageValues == null) {
				mPageValues = new HashMap<Integer, Map<String, String>>();
			}
			Map<String, String> inputValues = mPageValues.get(pageIndex);
			if (inputValues == null) {
				inputValues = new HashMap<String, String>();
				mPageValues.put(pageIndex, inputValues);
			}
			if (TextUtils.isEmpty(inputValue)) {
				inputValues.remove(inputKey);
			} else {
				inputValues.put(inputKey, inputValue);
			}
		}
	}

	public JSONObject toJSONObj() {
		JSONObject jObj = super.toJSONObj();
		try {
			if (mPageValues != null) {
				JSONObject jObjPages = new JSONObject();
				for (Map.Entry<Integer, Map<String, String>> entryPage : mPageValues.entrySet()) {
					Map<String, String> inputItems = entryPage.getValue();
					// Pages emptied by removals are skipped, so they do not appear in the JSON.
					if(inputItems != null && inputItems.entrySet().size() >= 1){
						JSONObject jObjInput = new JSONObject();
						for (Map.Entry<String, String> entryInput : inputItems.entrySet()) {
							jObjInput.put(entryInput.getKey(), entryInput.getValue());
						}
						jObjPages.put(String.valueOf(entryPage.getKey()), jObjInput);
					}
				}
				jObj.put("mPageValues", jObjPages);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Replaces the page map only when "mPageValues" is present; entries that are not objects, or
	 * whose key is not an integer, are dropped, and values are read as strings.
	 */
	public void initWithSONObj(JSONObject jObj) {
		super.initWithSONObj(jObj);
		JSONObject jObjPages = jObj.optJSONObject("mPageValues");
		if (jObjPages != null) {
			mPageValues = new HashMap<Integer, Map<String, String>>();
			// pageIndex
			for (@SuppressWarnings("unchecked")
			Iterator<String> it = jObjPages.keys(); it.hasNext();) {
				String indexStr = it.next();
				JSONObject jObjInput = jObjPages.optJSONObject(indexStr);
				if (jObjInput != null) {
					Map<String, String> mapInputs = new HashMap<String, String>();
					// keyName and value
					for (@SuppressWarnings("unchecked")
					Iterator<String> itInput = jObjInput.keys(); itInput.hasNext();) {
						String keyInput = itInput.next();

						mapInputs.put(keyInput, jObjInput.optString(keyInput));
					}
					try {
						Integer indexInt = Integer.valueOf(indexStr);
						mPageValues.put(indexInt, mapInputs);
					} catch (NumberFormatException e) {
						// nothing
					}
				}
			}
		}
	}

	/**
	 * Hides CardBaseInfo.createFromJSONObj so callers going through this class get a CardInfo.
	 */
	public static CardBaseInfo createFromJSONObj(JSONObject object) {
		return createCardInfoFromJSONObj(object);
	}

	@SuppressLint("UseSparseArrays")
	public static CardInfo createCardInfoFromJSONObj(JSONObject jObj) {
		CardInfo ci = null;
		if (jObj == null) {
			ci = null;
		} else {
			ci = new CardInfo();
			ci.initWithSONObj(jObj);
		}
		return ci;
	}

	public static CardInfo createCardInfoFromJSONStr(String jStr) {
		JSONObject jObj = null;
		CardInfo ci = null;
		if (!TextUtils.isEmpty(jStr)) {
			try {
				jObj = new JSONObject(jStr);
				ci = createCardInfoFromJSONObj(jObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ci;
	}

	public static CardBaseInfo createFromJSONStr(String str) {
		return createCardInfoFromJSONStr(str);
	}
}
