/*
 * Holds the server base address and the action and list-type strings shared by the network code;
 * getAPIUrl turns an action name into an endpoint URL.
 */
package wsd.card.network;

public class ServerConst {
	  // Base URL of the server (ends with '/'), from the system property wsd.card.server.
	  private static final String BASE_URL = System.getProperty("wsd.card.server", "http://203.0.113.10:8000/");
	  /**
	   * Format template: the action name is placed straight after the base, which already ends in
	   * '/'.
	   */
	  private static final String ROOT_URL = BASE_URL + "%s";
	  
	  /**
	   * Static resources are served from the static/ path under the same base.
	   */
	  public static final String RES_ROOT_URL = BASE_URL + "static/";

	  public static final int SERVER_OK = 0;
	  
	  public static final String TYPE_SERVER_CARDLIST_CREATD = "created";
	  public static final String TYPE_SERVER_CARDLIST_HOLD = "holded";
	  
	  /*********************  
	   * Server Actions
	   */
	  public static final String ACT_CARD_APPLY = "card_apply";
	  public static final String ACT_CARD_ASSIGN = "card_assign";
	  public static final String ACT_CARD_UPDATE = "card_update";
	  public static final String ACT_CARD_DEL = "card_delete";
	  public static final String ACT_CARD_USE = "card_use";
	  public static final String ACT_CARD_LIST = "card_list";
	  public static final String ACT_CARD_ADD = "card_add";
	  
	  public static final String ACT_BUDDY_ADD = "buddy_add";
	  public static final String ACT_BUDDY_DELETE = "buddy_delete";
	  public static final String ACT_BUDDY_LIST = "buddy_list";
	  
	  public static final String ACT_USER_INFO = "user_info";
	  public static final String ACT_USER_UPDATE = "user_update";
	  public static final String ACT_USER_LOGIN = "user_login";
	  public static final String ACT_USER_LOGOUT = "user_logout";
	  public static final String ACT_USER_PUSH_ID = "update_push_id";
	  
	  
	  /**
	   * Example: getAPIUrl(ACT_CARD_LIST) yields the base URL followed by card_list, with no query
	   * string or trailing slash.
	   */
	  public static String getAPIUrl(String api) {
		  return String.format(ROOT_URL, api);
	  }
	  
	  
}
