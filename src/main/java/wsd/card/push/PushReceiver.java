/*
 * Handles JPush broadcasts and turns card notifications into local card changes. onReceive
 * dispatches by action. A registration ID is copied onto the logged-in user, and custom messages
 * are dropped. A received notification's JSON extras choose a card handler by their type field,
 * and an opened notification brings ActivityMain forward. The card handlers write through
 * CertiManager's store and then broadcast the card URI, so listeners can refresh the matching
 * card.
 */
package wsd.card.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import wsd.card.ActivityMain;
import wsd.card.RemoteInfoLoader;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CertiManager;
import wsd.card.pop.anim.AnimEngine;
import wsd.card.util.BroadCastEvent;
import wsd.card.util.JPushUtil;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.UriUtil;
import wsd.common.base.auth.AuthManager;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		Bundle bundle = intent.getExtras();
		MyDebug.i("onReceive - " + act + ", extras: " + JPushUtil.printBundle(bundle));
		// Actions other than these four are only logged.
		if (TextUtils.equals(act, JPushInterface.ACTION_REGISTRATION_ID)) {
			processRegistration(context, bundle);
		} else if (TextUtils.equals(act, JPushInterface.ACTION_MESSAGE_RECEIVED)) {
			processCusMsg(context, bundle);
		} else if (TextUtils.equals(act, JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {
			processNoti(context, bundle);
		} else if (TextUtils.equals(act, JPushInterface.ACTION_NOTIFICATION_OPENED)) {
			processNotiOpen(context, bundle);
		}
	}

	/**
	 * Copies the new registration ID onto the logged-in user object; with nobody logged in, the ID
	 * is dropped here.
	 */
	private void processRegistration(Context context, Bundle bundle) {
		String regID = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
		CardUserInfo userInfo = AuthManager.getInstance(context).getLoginUser(CardUserInfo.class);
		if (userInfo != null) {
			userInfo.mPushID = regID;
		}
	}

	private void processCusMsg(Context context, Bundle bundle) {
		// custom messages are ignored
	}

	/**
	 * The URI and user ID are read with optString, so a missing field arrives as an empty string
	 * rather than null.
	 */
	private void processNoti(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		JSONObject extrasJson = null;
		// A malformed extras string throws, is caught here and leaves extrasJson null, which the
		// check below logs instead of failing the receiver.
		try {
			extrasJson = new JSONObject(extras);
			MyDebug.i("Push extrasJson:" + extrasJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (extrasJson == null) {
			MyDebug.e("Unexpected: extras is not a valid json");
		} else {
			String type = extrasJson.optString(PushConstant.PUSH_KEY_MSG_TYPE);
			String uri = extrasJson.optString(PushConstant.PUSH_KEY_CARD_URI);
			String holderID = extrasJson.optString(PushConstant.PUSH_KEY_USER_ID);
			if(TextUtils.equals(type, PushConstant.MSG_CARD_APPLY)) {
				onCardApply(context, uri, holderID);
			}else if(TextUtils.equals(type, PushConstant.MSG_CARD_ASSIGN)) {
				onCardAssign(context, uri, holderID);
			}else if(TextUtils.equals(type, PushConstant.MSG_CARD_USE)) {
				onCardUsed(context, uri, holderID);
			}else if(TextUtils.equals(type, PushConstant.MSG_CARD_DEL)) {
				onCardDel(context, uri, holderID);
			}
		}
	}

	private void processNotiOpen(Context context, Bundle bundle) {
		String contentTitle = bundle.getString(JPushInterface.EXTRA_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		String richPushFilePath = bundle.getString(JPushInterface.EXTRA_RICHPUSH_FILE_PATH);
		String msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
		JSONObject extrasJson = null;
		try {
			extrasJson = new JSONObject(extras);
			MyDebug.i("Push extrasJson:" + extrasJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only valid JSON opens the app; the type check merely logs, so any type, known or not,
		// still starts ActivityMain.
		if (extrasJson == null) {
			MyDebug.e("Unexpected: extras is not a valid json");
		} else {
			String type = extrasJson.optString(PushConstant.PUSH_KEY_MSG_TYPE);
			String uri = extrasJson.optString(PushConstant.PUSH_KEY_CARD_URI);
			String holderID = extrasJson.optString(PushConstant.PUSH_KEY_USER_ID);
			if(!TextUtils.equals(type, PushConstant.MSG_CARD_APPLY) && !TextUtils.equals(type, PushConstant.MSG_CARD_ASSIGN)
					&& !TextUtils.equals(type, PushConstant.MSG_CARD_USE)) {
				MyDebug.e("Unkonw operation type:" + type);
			}
			//直接拉起ActivityMain
			Intent i = new Intent(context, ActivityMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// NEW_TASK is needed because a receiver's context is not an Activity, and Android
			// rejects startActivity from such a context without it.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * Ignores the URI and asks the RemoteInfoLoader service to reload the held-card list for
	 * holderID, passed under the same user_id key used in the push JSON.
	 */
	private void onCardAssign(Context context, String uri, String holderID) {
		// reload the list of held cards
		Intent i = new Intent(context, RemoteInfoLoader.class);
		i.putExtra("act_type", "wsd.card.ACT_LOAD_HOLDCARD_LIST");
		i.putExtra(PushConstant.PUSH_KEY_USER_ID, holderID);
		context.startService(i);
	}

	private void onCardUsed(Context context, String uri, String holderID) {
		//get the template's anim ID from the card type and start the animation
		String cardType = UriUtil.parseCardType(uri);
		String cardUUID = UriUtil.parseCardUUID(uri);
		String animID = CardTemplateManager.getInstance(context).getCardAnimID(cardType);
		Intent iAnim = new Intent(context, AnimEngine.class);
		iAnim.putExtra("action_type", "action_start");
		iAnim.putExtra("anim_id", animID);
		context.startService(iAnim);
		// Expects the card to be stored locally already; the loaded object is changed and written
		// back whole.
		CardInfo ci = CertiManager.getInstance(context).loadCardInfoByUUID(cardUUID);
		ci.setCardStatus(CardStatus.USED);
		ci.setHolderID(holderID);
		//save locally
		CertiManager.getInstance(context).addOrUpdateNewCardInfo(ci);
		Intent i = new Intent(BroadCastEvent.BC_LOCAL_CARD_INFO_UPDATE);
		i.putExtra(BroadCastEvent.PARA_CARD_URI, uri);
		context.sendBroadcast(i);
	}
	/**
	 * An apply message sets the local card to ASSIGNED with holderID as holder, saves it, then
	 * broadcasts the URI.
	 */
	private void onCardApply(Context context, String uri, String holderID) {
		String cardType = UriUtil.parseCardType(uri);
		String cardUUID = UriUtil.parseCardUUID(uri);
		// update local
		CardInfo ci = CertiManager.getInstance(context).loadCardInfoByUUID(cardUUID);
		ci.setCardStatus(CardStatus.ASSIGNED);
		ci.setHolderID(holderID);
		//save locally
		CertiManager.getInstance(context).addOrUpdateNewCardInfo(ci);
		//notify listeners
		Intent i = new Intent(BroadCastEvent.BC_LOCAL_CARD_INFO_UPDATE);
		i.putExtra(BroadCastEvent.PARA_CARD_URI, uri);
		context.sendBroadcast(i);
	}
	
	/**
	 * Deletes the local card named by the URI's last segment and broadcasts the deletion; holderID
	 * plays no part.
	 */
	private void onCardDel(Context context, String uri, String holderID) {
		String cardUUID = UriUtil.parseCardUUID(uri);
		//update local
		CertiManager.getInstance(context).deleteCardInfoByUUID(cardUUID);
		//notify listeners
		Intent i = new Intent(BroadCastEvent.BC_LOCAL_CARD_INFO_DEL);
		i.putExtra(BroadCastEvent.PARA_CARD_URI, uri);
		context.sendBroadcast(i);
	}

}
