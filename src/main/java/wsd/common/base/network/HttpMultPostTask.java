/*
 * Builds a multipart POST to the URL in mOrgRequestStr, with text and file parts queued beforehand
 * through addStringPara and addFilePara. Parts are only read when doInBackground calls
 * onCreateRequest. All text parts come first, then all file parts, each group in the order it was
 * added.
 */
package wsd.common.base.network;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpMultPostTask extends HttpBaseTask {

	private ArrayList<BasicNameValuePair> mStringNameValueArray = new ArrayList<BasicNameValuePair>();
	private ArrayList<BasicNameValuePair> mFileNameValueArray = new ArrayList<BasicNameValuePair>();

	public HttpMultPostTask(String tOrgRequestStr) {
		super(tOrgRequestStr);
	}

	@Override
	protected void onBeforeRequest() {
	}

	@Override
	protected void onAfterRequest(String tRequestStr) {
	}

	public void addStringPara(String name, String value) {
		mStringNameValueArray.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Only the path is stored here; the file is opened as a FileBody when the request is created.
	 */
	public void addFilePara(String name, String filePath) {
		mFileNameValueArray.add(new BasicNameValuePair(name, filePath));
	}

	@Override
	protected HttpUriRequest onCreateRequest(String tRequestStr) {
		if (TextUtils.isEmpty(tRequestStr)) {
			return null;
		}
		HttpPost postRequest = new HttpPost(tRequestStr);
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {

			// Tracks whether any part was added, so a POST with no parameters is sent without a
			// body.
			boolean setEntity = false;
			if (mStringNameValueArray.size() > 0) {
				Iterator stringIter = mStringNameValueArray.iterator();
				while (stringIter.hasNext()) {
					BasicNameValuePair vp = (BasicNameValuePair) stringIter.next();
					reqEntity.addPart(vp.getName(), new StringBody(vp
							.getValue(), Charset.forName(HTTP.UTF_8)));
				}
				setEntity = true;
			}

			if (mFileNameValueArray.size() > 0) {
				Iterator fileIter = mFileNameValueArray.iterator();
				while (fileIter.hasNext()) {
					BasicNameValuePair vp = (BasicNameValuePair) fileIter.next();
					File file = new File(vp.getValue());
					reqEntity.addPart(vp.getName(), new FileBody(file));
				}
				setEntity = true;
			}

			if (setEntity) {
				postRequest.setEntity(reqEntity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return postRequest;

	}

}
