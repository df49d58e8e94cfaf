/*
 * String keys and type values that PushReceiver reads from a notification's JSON extras to decide
 * which card update to apply.
 */
package wsd.card.push;

public class PushConstant {
	public static final String PUSH_KEY_CARD_URI = "card_uri";
	public static final String PUSH_KEY_MSG_TYPE = "type";
	public static final String PUSH_KEY_USER_ID = "user_id";
	

	//申请一张工证
	public static final String MSG_CARD_APPLY = "MSG_CARD_APPLY";
	//分配一张工证
	public static final String MSG_CARD_ASSIGN = "MSG_CARD_ASSIGN";
	//使用了一张工证
	public static final String MSG_CARD_USE = "MSG_CARD_USE";
	
	/**
	 * A notification with this type is handled by PushReceiver as a local card deletion.
	 */
	public static final String MSG_CARD_DEL = "MSG_CARD_DEL";
}
