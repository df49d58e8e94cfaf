/*
 * Runs one HTTP exchange off the main thread as an Android AsyncTask and returns the response body
 * as a string. doInBackground resets the auth flags, calls onBeforeRequest, then builds the
 * request from mOrgRequestStr through the subclass's onCreateRequest and appends every global
 * header. It executes the request on the shared client and routes a 200 to onServerResponse and a
 * 401 to onServer401Unauthorized. Each return path ends by passing the final string to
 * onAfterRequest.
 */
package wsd.common.base.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import wsd.common.base.uti.MyDebug;

public abstract class HttpBaseTask extends AsyncTask<String, Integer[], String> {
	/**
	 * Stays -1 until a response arrives or a failure is caught. It then holds either the HTTP
	 * status or a local failure code from 1 to 5, set in doInBackground's catch blocks.
	 */
	protected int mResponseCode = -1;
	protected String mNetworkErrorStr = "";
	protected String mOrgRequestStr;
	/**
	 * True only while doInBackground is running, and cleared just before each onAfterRequest
	 * returns control.
	 */
	protected boolean mUnderGoing = false;

	/**
	 * Per-run 401 state: mReAuthor marks that a challenge was received, mAuthorSucc turns false if
	 * the retry is also refused, and mAuthorNounce keeps the challenge text.
	 */
	protected boolean mReAuthor = false;
	protected boolean mAuthorSucc = true;
	protected String mAuthorNounce = "";

	private Object mTag = null;
	/**
	 * Static and concurrent, so headers added from any thread apply to every task executed
	 * afterwards.
	 */
	private static Map<String, String> REQ_HEADER = new ConcurrentHashMap<String, String>();

	public static void addGlobalReqHeader(String key, String value) {
		// A pair with an empty key or value is silently ignored.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value) == true)
			return;
		REQ_HEADER.put(key, value);
	}

	public static void removeGlobalReqHeader(String key) {
		if (TextUtils.isEmpty(key) == true)
			return;
		REQ_HEADER.remove(key);
	}

	public HttpBaseTask() {
	}

	public HttpBaseTask(String tOrgRequestStr) {
		mOrgRequestStr = tOrgRequestStr;
	}

	public final void setTag(Object tag) {
		this.mTag = tag;
	}

	public final Object getTag() {
		return this.mTag;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setOrgRequest(String tOrgRequestStr) {
		mOrgRequestStr = tOrgRequestStr;
	}

	public String getOrgRequest() {
		return mOrgRequestStr;
	}

	protected abstract void onBeforeRequest();

	protected abstract void onAfterRequest(String tRequestStr);

	protected abstract HttpUriRequest onCreateRequest(String tRequestStr);

	@Override
	protected String doInBackground(String... args) {
		// Reset first so the auth flags describe only this run's 401 handling.
		mUnderGoing = true;
		mReAuthor = false;
		mAuthorSucc = true;
		this.onBeforeRequest();
		String tResStr = null;

		if (this.isCancelled()) {
			tResStr = null;
			this.onAfterRequest(tResStr);
			mUnderGoing = false;
			tResStr = null;
		} else {
			// Process the request action, get response
			HttpUriRequest tRequest = null;
			// handle creating request
			tRequest = this.onCreateRequest(mOrgRequestStr);
			if( tRequest != null) {
				//add public header
				Iterator<String> iter = REQ_HEADER.keySet().iterator();
				while(iter.hasNext()){
					String key = iter.next();
					
					String value = REQ_HEADER.get(key);
					tRequest.addHeader(key, value);
				}
				//just debug log
				Header[] hds = tRequest.getAllHeaders();
				for( Header hd : hds) {
					MyDebug.i("REQUEST-HEADER: " + hd.getName() + ":" + hd.getValue());
				}
				HttpResponse tHttpResponse = null;
				
				// Starts as "" so an unhandled status or a caught exception returns empty text,
				// unlike the null returned when cancelled or when no request could be built.
				tResStr = "";
				try {
					tHttpResponse = WsdHttpClient.getHttpClient().execute(
							tRequest);

					// Cancellation is checked again after the blocking execute, so the body of a
					// cancelled call is never read.
					if (this.isCancelled()) {
						tResStr = null;
						this.onAfterRequest(tResStr);
						mUnderGoing = false;
						tResStr = null;
						return tResStr;
					}
					mResponseCode = tHttpResponse.getStatusLine()
							.getStatusCode();
					MyDebug.i("RESPONSE-CODE: " + mResponseCode);
					if (mResponseCode == HttpStatus.SC_OK) {
						HttpEntity rspe = tHttpResponse.getEntity();
						//just debug log
						Header[] tResHeaders = tHttpResponse.getAllHeaders();
						for (int i = 0; i < tResHeaders.length; i++) {
							MyDebug.i("RESPONSE-HEADER: " + tResHeaders[i].getName() + ":"
									+ tResHeaders[i].getValue());
						}
						tResStr = this.onServerResponse(rspe);
					} else if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
						// be the 401 UnAuthor
						tResStr = this.onServer401Unauthorized(tRequest,
								tHttpResponse);
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// ClientProtocolException and both timeout types are IOException subclasses,
					// so they must be caught before IOException or that catch would shadow them.
					// For example, a connect timeout gives code 4, and the returned string is "".
					mResponseCode = 1;
					mNetworkErrorStr = "ERROR_NETWORK_PROTOCOL_EXCEPTION";
				} catch (ParseException e) {
					e.printStackTrace();
					mResponseCode = 3;
					mNetworkErrorStr = "ERROR_NETWORK_PARSE_EXCEPTION";
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					mResponseCode = 4;
					mNetworkErrorStr = "ERROR_NETWORK_CONNECTION_TIMEOUT";
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					mResponseCode = 5;
					mNetworkErrorStr = "ERROR_NETWORK_SOCKET_TIMEOUT";
				} catch (IOException e) {
					e.printStackTrace();
					mResponseCode = 2;
					mNetworkErrorStr = "ERROR_NETWORK_IO_EXCEPTION";
				} catch (NullPointerException e) {
					e.printStackTrace();
					mResponseCode = 2;
					mNetworkErrorStr = "ERROR_NETWORK_IO_EXCEPTION";
					
					MyDebug.d("If you see this log, means your httpclient version is below than 4.1");
					
				} catch (Exception e) {
					// Any other exception leaves mResponseCode and mNetworkErrorStr as they were,
					// and the result stays "".
					e.printStackTrace();
				}
				MyDebug.i("RESPONSE: " + tResStr);
				this.onAfterRequest(tResStr);
				mUnderGoing = false;
			} else {
				tResStr = null;
				MyDebug.e("Can not create HttpUriRequest with str:" + mOrgRequestStr);
				this.onAfterRequest(tResStr);
				mUnderGoing = false;
				tResStr = null;
			}
		}
		return tResStr;
	}

	/**
	 * Decodes the entity as UTF-8 unless the entity carries a content-encoding header, whose value
	 * is then used as the charset name. Returns null if reading or parsing fails.
	 */
	protected String onServerResponse(HttpEntity responseEntity) {
		try {
			String charset = HTTP.UTF_8;
			Header contentType = responseEntity.getContentEncoding();
			if (contentType != null) {
				charset = contentType.getValue();
			}

			return EntityUtils.toString(responseEntity, charset);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Default form returns the challenge unchanged as the Authorization value; subclasses override
	 * it to compute the real credential.
	 */
	protected String getAuthStr(String nonce) {
		MyDebug.ntImp("getAuthStr");
		return nonce;
	}

	/**
	 * Takes the last WWW-Authenticate header, adds an Authorization header built by getAuthStr,
	 * and re-executes the same request exactly once. A 200 yields the body, a second 401 clears
	 * mAuthorSucc, and any other outcome returns "".
	 */
	protected String onServer401Unauthorized(HttpUriRequest tRequest,
			HttpResponse tHttpResponse) throws ClientProtocolException,
			IOException {
		String tResStr = "";

		mReAuthor = true;

		Header authenticateHeader = tHttpResponse
				.getLastHeader("WWW-Authenticate");
		if (authenticateHeader != null) {
			mAuthorNounce = authenticateHeader.getValue();
			String auth_str = getAuthStr(mAuthorNounce);
			tRequest.addHeader("Authorization", auth_str);

			// I/O exceptions from this retry reach doInBackground's catch blocks and get the same
			// failure codes.
			HttpResponse tHttpResponseAgain = WsdHttpClient.getHttpClient()
					.execute(tRequest);

			mResponseCode = tHttpResponseAgain.getStatusLine().getStatusCode();
			MyDebug.d(mOrgRequestStr + " handle401Unauthorized recv response code:"
					+ mResponseCode);
			if (mResponseCode == HttpStatus.SC_OK) {
				HttpEntity rspe = tHttpResponseAgain.getEntity();
				tResStr = this.onServerResponse(rspe);
			} else if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
				mAuthorSucc = false;
			}
		} else {
			MyDebug.e("Recv 401, but without WWW-Anthenticate header");

		}

		return tResStr;
	}
}
