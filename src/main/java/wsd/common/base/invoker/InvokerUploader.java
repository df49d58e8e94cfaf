/*
 * Multipart-upload counterpart of InvokerBase, built on HttpMultPostTask and reporting to an
 * InvokerUploaderHandler. invoke takes only a function name and starts the task once.
 * onCreateRequest replaces the request string with the InvokerUti URL for that name before
 * delegating to the parent. Results are dispatched in onPostExecute the same way InvokerBase does,
 * except that an empty body counts as failure.
 */
package wsd.common.base.invoker;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpUriRequest;

import wsd.common.base.network.HttpMultPostTask;
import wsd.common.base.uti.MyDebug;

public class InvokerUploader extends HttpMultPostTask {

  public static interface InvokerUploaderHandler {
    public void onIUData(InvokerUploader invoker, String data); // 返回实际的字符串数据

    public void onIUFailedCancled(InvokerUploader invoker);

    public void onIUFailedNetwork(InvokerUploader invoker, int responseCode, String errorStr);

    public void onIUFailedAuthor(InvokerUploader invoker, String nounce);
  }

  private InvokerUploaderHandler mHandlerUploader;

  public void setHandlerUploader(InvokerUploaderHandler tHandlerUploader) {
    mHandlerUploader = tHandlerUploader;
  }

  public InvokerUploader() {
    super(InvokerUti.ROOT_URL);
  }

  // ///////////////////////////////////////////////// INNER-DEF
  protected String mFunName;

  // 调用新的命令
  public boolean invoke(String tFunName) {
    boolean result = false;
    // Unlike InvokerBase, the name is checked before the running and status checks. Parameters are
    // not taken here; the upload content is handled by HttpMultPostTask.
    if (TextUtils.isEmpty(tFunName)) {
      MyDebug.e("Can not invoke such request with invalid fun-name:" + tFunName);
    } else if (mUnderGoing) {
      MyDebug.e("Can not re-invoke, while org request is undergoing");
    } else if (getStatus() != Status.PENDING) {
      MyDebug.e("Can not re-invoke, the request has been sent; use a new invoker");
    } else {
      mFunName = tFunName;
      execute(); // !!! 开始请求了
      result = true;
    }
    return result;
  }

  @Override
  protected HttpUriRequest onCreateRequest(String tRequestStr) {
    // The parent builds the multipart request, but against a URL that carries only the function
    // name.
    return super.onCreateRequest(InvokerUti.getRequestURL(mFunName, null));
  }

  protected void onAuthorFailed(String nounce) {
    MyDebug.i("FUN:" + mFunName + "->onAuthorFailed");
    if (mHandlerUploader != null) {
      mHandlerUploader.onIUFailedAuthor(this, nounce);
    }
  }

  protected void onNetworkFailed(boolean cancled) {
    MyDebug.i("FUN:" + mFunName + "->onNetworkFailed");
    if (mHandlerUploader != null) {
      if (cancled) {
        mHandlerUploader.onIUFailedCancled(this);
      } else {
        mHandlerUploader.onIUFailedNetwork(this, mResponseCode, mNetworkErrorStr);
      }
    }
  }

  protected void onServerData(String serverRes) {
    MyDebug.i("FUN:" + mFunName + "->" + serverRes);
    if (mHandlerUploader != null) {
      mHandlerUploader.onIUData(this, serverRes);
    }
  }

  @Override
  protected void onPostExecute(String result) {
    if (!mAuthorSucc) {
      onAuthorFailed(mAuthorNounce);
    } else if (!TextUtils.isEmpty(result) && mResponseCode == HttpURLConnection.HTTP_OK) {
      onServerData(result);
    } else {
      onNetworkFailed(false);
    }
  }

  @Override
  protected void onCancelled() {
    // Cancellation reaches the handler as onIUFailedCancled.
    onNetworkFailed(true);
  }

}
