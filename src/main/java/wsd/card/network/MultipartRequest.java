/*
 * Sends a Volley POST whose body is a multipart form of text fields and local files, and parses
 * the reply as a JSONObject. Both constructors store the parts and add them to one
 * MultipartEntityBuilder, and addStringBody can append more fields later. getBody builds an
 * HttpEntity from that builder and serializes it. getBodyContentType reads the boundary-bearing
 * content type from the entity that getBody built, so getBody must have run first. The reply is
 * decoded with the charset named in its headers, parsed as JSON and handed to the listener on
 * delivery.
 */
package wsd.card.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import wsd.common.base.uti.MyDebug;

public class MultipartRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> mListener;
	/**
	 * Maps form field name to a local file path; may be null, in which case no file parts are
	 * sent.
	 */
	private final Map<String, String> mFilePart;
	private Map<String, String> mStringPart;

	protected static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Collects every part; each getBody call builds a fresh HttpEntity from it, so parts added
	 * after construction are still sent.
	 */
	MultipartEntityBuilder entity = MultipartEntityBuilder.create();

	HttpEntity httpentity;

	public MultipartRequest(String url, Response.ErrorListener errorListener,
			Response.Listener<JSONObject> listener,
			Map<String, String> stringPart, Map<String, String> filePart) 
	{
		super(Method.POST, url, errorListener);
		mListener = listener;
		mFilePart = filePart;
		mStringPart = stringPart;
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		buildMultipartEntity();
	}

	/**
	 * The future serves as both error listener and success listener, so a caller can block on
	 * future.get() for the parsed JSON.
	 */
	public MultipartRequest(String url, RequestFuture<JSONObject> future,
			Map<String, String> stringPart, Map<String, String> filePart) {
		super(Method.POST, url, future);
		mListener = future;
		mFilePart = filePart;
		mStringPart = stringPart;
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		buildMultipartEntity();
	}
	
	/**
	 * mStringPart is non-null here because buildMultipartEntity replaces a null map with an empty
	 * HashMap.
	 */
	public void addStringBody(String param, String value) {
		mStringPart.put(param, value);
		entity.addPart(param, new StringBody(value, ContentType.create("text/plain", "UTF-8")));
	}

	private void buildMultipartEntity() {
		
		if (mStringPart == null) {
			mStringPart = new HashMap<String, String>();
		}
		for (Map.Entry<String, String> entry : mStringPart
				.entrySet()) {
			ContentType contentType = ContentType.create("text/plain", "UTF-8");
			StringBody stringBody = new StringBody(entry.getValue(), contentType);
			entity.addPart(entry.getKey(), stringBody);
		}
		
		MyDebug.i("buildMultipartEntity::mStringPart: " + mStringPart);
		if (mFilePart != null) {
			for (Map.Entry<String, String> entry : mFilePart
					.entrySet()) {
				// A path that does not exist is logged and skipped, and the request still goes out
				// without that part.
				File f = new File(entry.getValue());
				if (!f.exists()) {
					MyDebug.e(String.format("buildMultipartEntity, file not exsit:%s->%s", entry.getKey(), entry.getValue()));
					continue;
				}				
				entity.addPart(entry.getKey(), new FileBody(f));
			}
		}
	}

	@Override
	public String getBodyContentType() {
		return httpentity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The charset is set before build so that part headers such as field names are encoded
			// as UTF-8.
			entity.setCharset(Charset.forName(PROTOCOL_CHARSET));
			httpentity = entity.build();
			httpentity.writeTo(bos);
		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		// After an IOException, the bytes written so far, possibly none, are returned.
		byte[] res = bos.toByteArray();
		MyDebug.i("getBody: res.length" + res.length);
		
		String strRes = new String(res);
		MyDebug.i("strRes:" + strRes);
		
		return res;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		Response<JSONObject> result = null;
		try {
			// The charset comes from the response Content-Type and falls back to UTF-8 when the
			// header names none.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers,
							PROTOCOL_CHARSET));
			result = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		MyDebug.i("deliverResponse:" + response);
		mListener.onResponse(response);
	}

}
