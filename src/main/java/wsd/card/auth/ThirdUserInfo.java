/*
 * Holds a third-party account's open id, access token and expiry.
 */
package wsd.card.auth;

public class ThirdUserInfo {
	public String mOpenID;
	public String mAccessToken;
	public String mExpire;
}
