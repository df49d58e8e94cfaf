package wsd.card.util;

import android.text.TextUtils;

import java.io.File;

import wsd.card.network.ServerConst;

/**
 * fcard://id/card/n/UUID：cardClassID/uuid
 * fcard://id/user/userID
 * fcard://id/user/user_phone
 * fcard://res/logo/cardClassID
 * fcard://res/pic/cardUUID/id
 * */
public class UriUtil {
	/**
	 * The card and user prefixes never overlap, so checkIfCardURI and isUserURI never both return
	 * true.
	 */
	private static final String PREFIX_CARD = "fcard://id/card/";
	private static final String PREFIX_USER = "fcard://id/user/";
	private static final String URI_ACTION_FORMATION = "fcard://action/";
	private static final String URI_ID_CARD_FORMATION = PREFIX_CARD+ "%s/%s";
	private static final String URI_ID_USER_FORMATION = PREFIX_USER+ "%s";
	
	
	public static boolean isUserURI(String uri) {
		if(TextUtils.isEmpty(uri)) {
			return false;
		}else {
			return uri.startsWith(PREFIX_USER);
		}
	}
	
	public static boolean checkIfCardURI(String uri) {
		if(TextUtils.isEmpty(uri)) {
			return false;
		}else {
			return uri.startsWith(PREFIX_CARD);
		}
	}
	
	public static String createCardUri(String cardClassID, String cardUUID) {
		return String.format(URI_ID_CARD_FORMATION, cardClassID, cardUUID);
	}
	
	public static String createUserUri(String userID) {
		return String.format(URI_ID_USER_FORMATION, userID);
	}
	
	
	private static final String PREFIX_RES = "fcard://res/";
	private static final String PREFIX_RES_PIC = "fcard://res/pic/";
	private static final String URI_CARD_RES_PIC = "fcard://res/pic/%s/%s";
	
	public static String createPicURI(String cardUUID, String picID) {
		return String.format(URI_CARD_RES_PIC, cardUUID, picID);
	}
	
	public static boolean checkIfPicUri(String input) {
		if(TextUtils.isEmpty(input)) {
			return false;
		}else {
			return input.startsWith(PREFIX_RES_PIC);
		}
	}
	
	public static boolean checkIfResUri(String input) {
		if(TextUtils.isEmpty(input)) {
			return false;
		}else {
			return input.startsWith(PREFIX_RES);
		}
	}
	
	public static String parseResType(String uri) {
		if(!checkIfResUri(uri)) {
			return "unknown";
		}else {
			/**fcard://res/pic/cardUUID/id
			 * fcard://res/logo/cardClassID
			 * */
			return uri.split("/")[3];
		}
	}
	
	public static String parseCardType(String uri) {
		if(!checkIfCardURI(uri)) {
			return null;
		}else {
			/**fcard://id/card/n/UUID：cardClassID/uuid
			 * */
			return uri.split("/")[4];
		}
	}
	//fcard://id/card/n/UUID
	public static String parseCardUUID(String uri) {
		if(!checkIfCardURI(uri)) {
			return null;
		}else {
			/**fcard://id/card/n/UUID：cardClassID/uuid
			 * */
			return uri.substring(uri.lastIndexOf("/")+1);
		}
	}
	
	public static String parseUserID(String uri) {
		if(!isUserURI(uri)) {
			return null;
		}else {
			return uri.substring(uri.lastIndexOf("/")+1);
		}
	}
	
	
	/**fcard://id/card/n/UUID：cardClassID/uuid
	 * fcard://res/logo/cardClassID
	 * fcard://res/pic/cardUUID/id
	 * fcard://id/user/userID
	 * http://xxxx/static/card/cardID/res/xx.png
	 * */
	public static String parsePicCardUUID(String uri) {
		if(!checkIfPicUri(uri)) {
			return null;
		}else {
			return uri.substring(PREFIX_RES_PIC.length(), uri.lastIndexOf("/"));
		}
	}
	
	public static String parseResCardUUID(String uri) {
		if(!checkIfResUri(uri)) {
			return null;
		}else {
			String resTypeStr = uri.substring(PREFIX_RES.length());
			if(TextUtils.isEmpty(resTypeStr)) {
				return null;
			}else {
				// pic/cardUUID/id gives cardUUID, logo/cardClassID gives cardClassID
				int begin = resTypeStr.indexOf("/")+1;
				int end = resTypeStr.lastIndexOf("/");
				return resTypeStr.substring(begin, end < begin ? resTypeStr.length() : end);
			}
		}
	}
	
	public static String parsePicName(String uri) {
		if(!checkIfPicUri(uri)) {
			return null;
		}else {
			return uri.substring(uri.lastIndexOf("/")+1);
		}
	}
	
	public static String getRemoteResURLFromURI(String uri) {
		if(!checkIfPicUri(uri)) {
			return null;
		}else {
			// Only pic uris reach here, so the UUID is the middle segment.
			String cardID = parseResCardUUID(uri);
			/**
			 * 服务器端的资源路径暂定为
			 * http://xxxx/static/card/cardID/res/xx.png
			 * */
			return String.format("%scard/%s/res/%s", ServerConst.RES_ROOT_URL, cardID, uri.substring(uri.lastIndexOf("/")+1));
		}
	}
	
	public static String getRemoteCardInfoUrlFromURI(String uri) {
		if(!checkIfCardURI(uri)) {
			return null;
		}else {
			String tmpStr = uri.substring(PREFIX_CARD.length());
			 
			// Drops the class segment and keeps the rest, e.g. "c1/u9" gives
			// "<base>card/u9/info.json"; File.separator is "/" on Android.
			return String.format("%scard/%s", ServerConst.RES_ROOT_URL, tmpStr.substring(tmpStr.indexOf("/")+1)+ File.separator+ "info.json");
		}
	}
	
	
	
}
