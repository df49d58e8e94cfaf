/*
 * Sends a GET to the URL held in mOrgRequestStr; an empty URL yields no request, so the task
 * returns null.
 */
package wsd.common.base.network;

import android.text.TextUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetTask extends HttpBaseTask {

	@Override
	protected void onBeforeRequest() {
	}

	@Override
	protected void onAfterRequest(String tRequestStr) {
	}

	@Override
	protected HttpUriRequest onCreateRequest(String tRequestStr) {
		if (TextUtils.isEmpty(tRequestStr)) {
			return null;
		}
		return new HttpGet(tRequestStr);
	}

}
