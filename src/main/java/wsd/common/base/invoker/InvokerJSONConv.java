/*
 * Variant of the invoker that leaves body conversion to the handler. onAfterRequest asks the
 * handler's onIJCConvObject to turn the raw text into any object. onServerData then reports that
 * object, or a conversion failure when the handler returned null. Failures are forwarded to the
 * same InvokerHandlerJSONConv, never to the base handler.
 */
package wsd.common.base.invoker;

import wsd.common.base.uti.MyDebug;

public class InvokerJSONConv extends InvokerBase {

  ///////////////////////////
  public static interface InvokerHandlerJSONConv {
    public Object onIJCConvObject(InvokerJSONConv invoker, String requestStr);

    public void onIJCData(InvokerJSONConv invoker, Object conv);

    public void onIJCFailedWrongConv(InvokerJSONConv invoker, String serverRes);

    public void onIJCFailedCancled(InvokerJSONConv invoker);

    public void onIJCFailedNetwork(InvokerJSONConv invoker, int responseCode, String errorStr);

    public void onIJCFailedAuthor(InvokerJSONConv invoker, String nounce);
  }

  public InvokerJSONConv() {
    this(true);
  }

  public InvokerJSONConv(boolean tUseHTTPGet) {
    super(tUseHTTPGet);
  }

  private InvokerHandlerJSONConv mHandlerJSONConv;

  public void setHandlerJSONConv(InvokerHandlerJSONConv tHandlerJSONConv) {
    mHandlerJSONConv = tHandlerJSONConv;
  }

  // /////////////////////////////////////
  private Object mObjRes;

  @Override
  protected void onAuthorFailed(String nounce) {
    MyDebug.i("FUN:" + mFunName + "->onAuthorFailed");
    if (mHandlerJSONConv != null) {
      mHandlerJSONConv.onIJCFailedAuthor(this, nounce);
    }
  }

  @Override
  protected void onNetworkFailed(boolean cancled) {
    MyDebug.i("FUN:" + mFunName + "->onNetworkFailed");
    if (mHandlerJSONConv != null) {
      if (cancled) {
        mHandlerJSONConv.onIJCFailedCancled(this);
      } else {
        mHandlerJSONConv.onIJCFailedNetwork(this, mResponseCode, mNetworkErrorStr);
      }
    }
  }

  @Override
  protected void onServerData(String serverRes) {
    MyDebug.i("FUN:" + mFunName + "->" + serverRes);
    if (mHandlerJSONConv != null) {
      if (mObjRes == null) {
        mHandlerJSONConv.onIJCFailedWrongConv(this, serverRes);
      } else {
        mHandlerJSONConv.onIJCData(this, mObjRes);
      }
    }
  }

  @Override
  protected void onBeforeRequest() {

  }

  @Override
  protected void onAfterRequest(String tRequestStr) {
    // Reset on every response. With no handler set it stays null, but onServerData then reports
    // nothing either.
    mObjRes = null;
    if (mHandlerJSONConv != null) {
      // A null return from the handler is the signal for onIJCFailedWrongConv; the raw body is
      // passed even when it is empty.
      mObjRes = mHandlerJSONConv.onIJCConvObject(this, tRequestStr);
    }
  }

}
