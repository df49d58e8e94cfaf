/*
 * Plain user model that AuthManager serializes to JSON; a user counts as a guest until it receives
 * a real UID.
 */
package wsd.common.base.auth;

import android.text.TextUtils;

public class UserInfo {
  private static final String GUEST_ID = "000";

  ///////////////// 子类内部定义内容
  public enum GENDER {
    MALE, FEMALE
  }

  //////////////// 实例
  public String mName;
  public GENDER mGender;
  /**
   * Defaults to the guest ID, so a new instance reports isGuest() until setUID is called.
   */
  private String mID = GUEST_ID;

  public boolean isGuest() {
    // Both null or "" and "000" count as guest; "42" does not.
    return TextUtils.isEmpty(mID) || TextUtils.equals(mID, GUEST_ID);
  }

  public String getUID() {
    return mID;
  }

  public void setUID(String uid) {
    mID = uid;
  }

}
