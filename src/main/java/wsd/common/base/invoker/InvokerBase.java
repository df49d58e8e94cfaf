/*
 * Runs one HTTP call per instance on top of HttpBaseTask. invoke records a function name and its
 * parameters, then starts the task. onCreateRequest turns these into a GET with the parameters in
 * the URL, or a POST with a form body, using InvokerUti.getRequestURL. When the task finishes,
 * onPostExecute checks the inherited auth flag first and the response code second. It then routes
 * to onServerData, onAuthorFailed or onNetworkFailed. Subclasses override these hooks to send
 * results to their own handler interfaces. An instance can run only once, because invoke requires
 * the task status to still be PENDING.
 */
package wsd.common.base.invoker;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import wsd.common.base.network.HttpBaseTask;
import wsd.common.base.uti.MyDebug;

public class InvokerBase extends HttpBaseTask {

  public static interface InvokerHandlerBase {
    public void onIBData(InvokerBase invoker, String data); // 返回实际的字符串数据

    public void onIBFailedCancled(InvokerBase invoker);

    public void onIBFailedNetwork(InvokerBase invoker, int responseCode, String errorStr);

    public void onIBFailedAuthor(InvokerBase invoker, String nounce);
  }

  private InvokerHandlerBase mHandlerBase;

  public void setHandlerBase(InvokerHandlerBase tHandlerBase) {
    mHandlerBase = tHandlerBase;
  }

  public InvokerBase() {
    this(true);
  }

  public InvokerBase(boolean tUseHTTPGet) {
    super(InvokerUti.ROOT_URL);
    mUseHTTPGet = tUseHTTPGet;
  }

  // ///////////////////////////////////////////////// INNER-DEF
  protected String mFunName;
  /**
   * Shared by invoke, addRequestPara, getParaValue and the request builders; it is replaced on
   * every successful invoke.
   */
  protected Map<String, String> mParas = new HashMap<String, String>();
  /**
   * Set only by the constructor; it picks createGet or createPost in onCreateRequest.
   */
  private boolean mUseHTTPGet = true; // 默认是http-get，还是post方式返回数据

  public String getParaValue(String paraKey) {
    // Returns null both for a missing key and when no parameters are held.
    return (mParas == null || mParas.size() < 1) ? null : mParas.get(paraKey);
  }

  // 使用投机取巧的方式依次输入para-key&value
  public boolean invoke(String tFunName, String... args) {
    boolean result = false;
    if (TextUtils.isEmpty(tFunName)) {
      MyDebug.e("Can not invoke such request with invalid fun-name:" + tFunName);
    } else if (args != null && args.length % 2 != 0) {
      MyDebug.e("Can not invoke such request with invalid para count:" + tFunName);
    } else if (mUnderGoing) {
      MyDebug.e("Can not re-invoke, while org request is undergoing");
    } else {
      Map<String, String> mapPara = new HashMap<String, String>();
      for (int i = 0; i < args.length; i += 2) {
        String key = args[i];
        String value = args[i + 1];
        mapPara.put(key, value);
      }
      // delegate
      return invoke(tFunName, mapPara);
    }
    return result;
  }

  // 调用新的命令
  public boolean invoke(String tFunName, Map<String, String> tParas) {
    boolean result = false;
    if (mUnderGoing) {
      MyDebug.e("Can not re-invoke, while org request is undergoing");
    } else if (getStatus() != Status.PENDING) {
      MyDebug.e("Can not re-invoke, the request has been sent; use a new invoker");
    } else if (TextUtils.isEmpty(tFunName)) {
      MyDebug.e("Can not invoke such request with invalid fun-name:" + tFunName);
    } else {
      mFunName = tFunName;
      // Clearing first means parameters added through addRequestPara before invoke are discarded.
      mParas.clear();
      if (tParas != null && tParas.size() > 0) {
        mParas.putAll(tParas);
      }
      // mFunName and mParas must be set before execute, because onCreateRequest reads them to
      // build the request.
      execute(); // !!! 开始请求了
      result = true;
    }
    return result;
  }

  // 显示当前请求状态
  public boolean isProcessing() {
    return mUnderGoing;
  }

  // 添加post请求参数
  public void addRequestPara(String key, String value) {
    // Null or empty keys are ignored, and a null value is stored as "" so the key is still sent.
    if (!TextUtils.isEmpty(key)) {
      if (TextUtils.isEmpty(value)) {
        mParas.put(key, "");
      } else {
        mParas.put(key, value);
      }
    }
  }

  // ////////////////////////////////////////ResponseProcessor
  @Override
  protected void onBeforeRequest() {

  }

  // 执行完perform
  @Override
  protected void onAfterRequest(String tRequestStr) {

  }

  @Override
  protected HttpUriRequest onCreateRequest(String tRequestStr) {
    // Ignores the passed request string and builds the request only from mFunName and mParas.
    return mUseHTTPGet ? createGet() : createPost();
  }

  /**
   * Hook for subclasses; this version forwards to mHandlerBase when one is set.
   */
  protected void onAuthorFailed(String nounce) {
    MyDebug.i("FUN:" + mFunName + "->onAuthorFailed");
    if (mHandlerBase != null) {
      mHandlerBase.onIBFailedAuthor(this, nounce);
    }
  }

  protected void onNetworkFailed(boolean cancled) {
    MyDebug.i("FUN:" + mFunName + "->onNetworkFailed");
    if (mHandlerBase != null) {
      if (cancled) {
        mHandlerBase.onIBFailedCancled(this);
      } else {
        mHandlerBase.onIBFailedNetwork(this, mResponseCode, mNetworkErrorStr);
      }
    }
  }

  /**
   * Reached only with auth success and HTTP 200; the raw body goes to the handler unchanged.
   */
  protected void onServerData(String serverRes) {
    MyDebug.i("FUN:" + mFunName + "->" + serverRes);
    if (mHandlerBase != null) {
      mHandlerBase.onIBData(this, serverRes);
    }
  }

  @Override
  protected void onPostExecute(String result) {
    // An auth failure is reported even when the response code is 200. Any code other than 200,
    // such as 404 or 500, is reported as a network failure that carries that code.
    if (!mAuthorSucc) {
      onAuthorFailed(mAuthorNounce);
    } else if (mResponseCode == HttpURLConnection.HTTP_OK) {
      onServerData(result);
    } else {
      onNetworkFailed(false);
    }
  }

  @Override
  protected void onCancelled() {
    // Cancellation goes through the same failure hook with cancled=true, so handlers receive
    // onIBFailedCancled instead of onPostExecute results.
    onNetworkFailed(true);
  }

  // /////////////////////////////////////////////////部件
  private HttpUriRequest createGet() {
    // GET encodes the parameters into the URL through InvokerUti.
    String targetURL = InvokerUti.getRequestURL(mFunName, mParas);
    return new HttpGet(targetURL);
  }

  private HttpUriRequest createPost() {
    // POST puts only the function name in the URL; the parameters travel in the form body built
    // below.
    String targetURL = InvokerUti.getRequestURL(mFunName, null); // !!! 正常的post中还是要携带key=func-name当参数的值
    HttpPost postRequest = new HttpPost(targetURL);
    // 处理用户参数
    if (mParas != null && mParas.size() > 0) {
      ArrayList<BasicNameValuePair> tNameValueArray = new ArrayList<BasicNameValuePair>();
      // 在map中依次处理参数
      Iterator<Map.Entry<String, String>> iter = mParas.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        String key = entry.getKey();
        String value = entry.getValue();
        tNameValueArray.add(new BasicNameValuePair(key, value));
      }
      // 将键值对封装成HttpEntity
      UrlEncodedFormEntity entity;
      try {
        // The form is encoded as UTF-8. If construction throws, the request is returned without a
        // body.
        entity = new UrlEncodedFormEntity(tNameValueArray, HTTP.UTF_8);
        postRequest.setEntity(entity);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return postRequest;
  }

}
