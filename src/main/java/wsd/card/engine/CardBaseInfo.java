/*
 * Holds the common record of a card (type, uuid, creator, creation time, status, holder, hold
 * time) and maps it to and from a flat JSON object with fixed keys. Parsing goes from
 * createFromJSONStr to createFromJSONObj, which fills a blank instance through initWithSONObj; a
 * null object, an empty string or invalid JSON yields null. Constructors chain down to the full
 * one, giving new cards a fresh Util.getUUID id, the current time, CREATED status and no holder.
 */
package wsd.card.engine;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import wsd.card.util.UriUtil;
import wsd.common.base.uti.Util;

/*
 * 卡片数据基类，负责解析卡片的基本信息部分
 */
public class CardBaseInfo {

	private String mCardType;
	private String mUUID;
	private String mCreaterID;
	private long mCreatTime;

	private CardStatus mStatus;
	private long mHoldTime;
	private String mHolderID;

	public static CardBaseInfo createBaseInfo(String createrID, long createdTime, String cardType,
			String uuid, CardStatus status, String holderID, long holdTime) {
		return new CardBaseInfo(createrID, createdTime, cardType, uuid, status, holderID, holdTime);
	}

	public static CardBaseInfo createFromJSONObj(JSONObject jObj) {
		CardBaseInfo cci = null;
		if (jObj == null) {
			cci = null;
		} else {
			cci = new CardBaseInfo();
			cci.initWithSONObj(jObj);
		}
		return cci;
	}

	public static CardBaseInfo createFromJSONStr(String jStr) {
		CardBaseInfo info = null;
		if (TextUtils.isEmpty(jStr)) {
			info = null;
		} else {
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(jStr);
				info = createFromJSONObj(jObj);
			} catch (JSONException e) {
				info = null;
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * Blank instance for parsing; its generated uuid and time are overwritten by initWithSONObj.
	 */
	protected CardBaseInfo() {
		this(null, null);
	}

	protected CardBaseInfo(String createrID, String cardType) {
		this(createrID, cardType, Util.getUUID());
	}

	protected CardBaseInfo(String createrID, String cardType, String uuid) {
		this(createrID, System.currentTimeMillis(), cardType, uuid, CardStatus.CREATED, null, 0);
	}

	protected CardBaseInfo(String createrID, long createdTime, String cardType, String uuid, CardStatus status,
			String holderID, long holdTime) {
		mCardType = cardType;
		mCreaterID = createrID;
		mUUID = uuid;
		mStatus = status;
		mCreatTime = createdTime;
		mHoldTime = holdTime;
		mHolderID = holderID;
	}

	public String getCardType() {
		return mCardType;
	}

	public String getUUID() {
		return mUUID;
	}

	public String getCreatorID() {
		return mCreaterID;
	}

	public long getCreateTime() {
		return mCreatTime;
	}

	public String getUriStr() {
		return UriUtil.createCardUri(mCardType, mUUID);
	}

	public void setCardStatus(CardStatus status) {
		mStatus = status;
	}

	public CardStatus getCardStatus() {
		return mStatus;
	}

	public long getHoldTime() {
		return mHoldTime;
	}

	public void setHoldTime(long holdTime) {
		mHoldTime = holdTime;
	}

	public String getHolderID() {
		return mHolderID;
	}

	public void setHolderID(String holderID) {
		mHolderID = holderID;
	}

	/**
	 * Status is written by its enum name, the form initWithSONObj reads back with valueOf;
	 * org.json drops keys whose value is null, so a null id or holder is absent from the output.
	 */
	public JSONObject toJSONObj() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("card_type", mCardType);
			jObj.put("card_uuid", mUUID);
			jObj.put("card_status", mStatus.toString());
			jObj.put("creator_id", mCreaterID);
			jObj.put("create_time", mCreatTime);
			jObj.put("hold_time", mHoldTime);
			jObj.put("holder_id", mHolderID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Missing keys read as empty strings and 0, so a null holder comes back as an empty string; a
	 * missing or unknown status falls back to CREATED instead of failing. A null object leaves
	 * every field unchanged.
	 */
	public void initWithSONObj(JSONObject jObj) {
		if (jObj != null) {
			mCardType = jObj.optString("card_type");
			mCreaterID = jObj.optString("creator_id");
			mUUID = jObj.optString("card_uuid");
			mCreatTime = jObj.optLong("create_time");
			mHoldTime = jObj.optLong("hold_time");
			mHolderID = jObj.optString("holder_id");
			String card_status = jObj.optString("card_status");
			CardStatus status = CardStatus.CREATED;
			try {
				status = CardStatus.valueOf(card_status);
			} catch (Exception e) {
				// nothing for err
			}
			mStatus = status;
		}
	}
}
