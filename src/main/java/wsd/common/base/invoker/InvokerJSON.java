/*
 * Extends the invoker to parse the response body as a JSON object. onAfterRequest parses into
 * mJobjRes, and the later onServerData reports either the object or a wrong-JSON failure. Every
 * outcome goes to the InvokerHandlerJSON set through setHandlerJSON; these overrides do not
 * forward to the base handler.
 */
package wsd.common.base.invoker;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import wsd.common.base.uti.MyDebug;

public class InvokerJSON extends InvokerBase {

  public static interface InvokerHandlerJSON {
    public void onIJData(InvokerJSON invoker, JSONObject jobj);

    public void onIJFailedWrongJSON(InvokerJSON invoker, String serverRes);

    public void onIJFailedCancled(InvokerJSON invoker);

    public void onIJFailedNetwork(InvokerJSON invoker, int responseCode, String errorStr);

    public void onIJFailedAuthor(InvokerJSON invoker, String nounce);
  }

  public InvokerJSON() {
    this(true);
  }

  public InvokerJSON(boolean tUseHTTPGet) {
    super(tUseHTTPGet);
  }

  private InvokerHandlerJSON mHandlerJSON;

  public void setHandlerJSON(InvokerHandlerJSON tHandlerJSON) {
    mHandlerJSON = tHandlerJSON;
  }

  // //////////////////////
  private JSONObject mJobjRes;

  @Override
  protected void onAuthorFailed(String nounce) {
    MyDebug.i("FUN:" + mFunName + "->onAuthorFailed");
    if (mHandlerJSON != null) {
      mHandlerJSON.onIJFailedAuthor(this, nounce);
    }
  }

  @Override
  protected void onNetworkFailed(boolean cancled) {
    MyDebug.i("FUN:" + mFunName + "->onNetworkFailed");
    if (mHandlerJSON != null) {
      if (cancled) {
        mHandlerJSON.onIJFailedCancled(this);
      } else {
        mHandlerJSON.onIJFailedNetwork(this, mResponseCode, mNetworkErrorStr);
      }
    }
  }

  @Override
  protected void onServerData(String serverRes) {
    MyDebug.i("FUN:" + mFunName + "->" + serverRes);
    if (mHandlerJSON != null) {
      // Null here means the body was empty or failed to parse as a JSON object; the raw text is
      // passed on for diagnosis.
      if (mJobjRes == null) {
        mHandlerJSON.onIJFailedWrongJSON(this, serverRes);
      } else {
        mHandlerJSON.onIJData(this, mJobjRes);
      }
    }
  }

  @Override
  protected void onBeforeRequest() {
    super.onBeforeRequest();
  }

  @Override
  protected void onAfterRequest(String tRequestStr) {
    // Reset before parsing so that an empty or invalid body reports wrong JSON instead of an
    // earlier result.
    mJobjRes = null; // 默认为null
    if (!TextUtils.isEmpty(tRequestStr)) {
      try {
        mJobjRes = JSON.parseObject(tRequestStr);
      } catch (JSONException e) { // not a JSON object: onIJFailedWrongJSON
        e.printStackTrace();
      }
    }
  }

}
