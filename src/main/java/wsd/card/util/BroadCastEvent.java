/*
 * Action names and extra keys for broadcasts the app sends to itself. PushReceiver, for instance,
 * sends the card-info update and delete actions with the card URI under PARA_CARD_URI.
 */
package wsd.card.util;

public class BroadCastEvent {
	public static final String BC_LOCAL_CARD_INFO_DEL = "wsd.card.cardinfo.del";
	public static final String BC_LOCAL_CARD_INFO_NEW = "wsd.card.cardinfo.new";
	public static final String BC_LOCAL_CARD_INFO_UPDATE = "wsd.card.cardinfo.update";
	public static final String BC_CARDINFO_LOADED = "wsd.card.BC_CARDINFO_LOADED";
	public static final String BC_CARDRES_LOADED = "wsd.card.BC_CARDRES_LOADED";
	public static final String BC_BUDDY_LIST_LOADED = "wsd.card.BC_BUDDY_LIST_LOADED";
	
	public static final String BC_BUDDY_ADDED = "wsd.card.BC_BUDDY_ADDED";
	
	public static final String BC_LOGOUT = "wsd.card.logout";
	public static final String BC_LOGIN = "wsd.card.login";

	/**
	 * Holds the same text, card_uri, as PushConstant.PUSH_KEY_CARD_URI, but the two constants are
	 * defined separately; changing one does not change the other.
	 */
	public static final String PARA_CARD_URI = "card_uri";
	public static final String PARA_RES_URI = "res_uri";
	public static final String PARA_USER_INFO = "user_info";
	public static final String PARA_REMOTE_RESULT = "remote_res";
	
	/**
	 * Status actions named after the applied, assigned and used stages of a card.
	 */
	public static final String BC_CARD_STATUS_APPLIED = "wsd.card.BC_CARD_STATUS_APPLIED";
	public static final String BC_CARD_STATUS_ASSIGNED = "wsd.card.BC_CARD_STATUS_ASSIGNED";
	public static final String BC_CARD_STATUS_USED = "wsd.card.BC_CARD_STATUS_USED";
	
	public static final String BC_CARDLIST_CREATED_REFRESH = "wsd.card.BC_CARDLIST_CREATED_REFRESH";
	public static final String BC_CARDLIST_HOLDED_REFRESH = "wsd.card.BC_CARDLIST_HOLDED_REFRESH";
	
}
