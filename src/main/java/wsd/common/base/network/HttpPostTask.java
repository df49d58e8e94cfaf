/*
 * Sends a POST whose body is the queued name/value pairs, form-URL-encoded as UTF-8. Duplicates
 * are kept in order; for example, (a,"1") and (b,"x y") encode as a=1&b=x+y.
 */
package wsd.common.base.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostTask extends HttpBaseTask {

	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();

	@Override
	protected void onBeforeRequest() {
	}

	@Override
	protected void onAfterRequest(String tRequestStr) {
	}

	public void addNameValuePair(String name, String value) {
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}

	@Override
	protected HttpUriRequest onCreateRequest(String tRequestStr) {
		if (TextUtils.isEmpty(tRequestStr)) {
			return null;
		}
		HttpPost postRequest = new HttpPost(tRequestStr);

		// With no pairs, or if encoding fails, the POST goes out with no body.
		if (mNameValueArray.size() > 0) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						mNameValueArray, "UTF-8");
				postRequest.setEntity(entity);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return postRequest;
	}
}
