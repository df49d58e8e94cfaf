/*
 * Drives the JSON, converting and uploading invokers, plus the plain HTTP tasks, against the
 * server at InvokerUti.ROOT_URL, and checks which callback fires. Every handler turns its first
 * callback into one line of text in mHeard. heard() waits for that text and then clears it, so
 * each call is checked against a fresh callback. The transport test temporarily points ROOT_URL at
 * a local HttpServer whose replies the test controls, and restores it afterwards.
 */
package wsd.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsd.card.AppHost;
import wsd.common.base.invoker.InvokerJSON;
import wsd.common.base.invoker.InvokerJSONConv;
import wsd.common.base.invoker.InvokerUploader;
import wsd.common.base.invoker.InvokerUti;
import wsd.common.base.network.HttpGetTask;
import wsd.common.base.network.HttpPostTask;

@RunWith(RobolectricTestRunner.class)
public class InvokerTest {

	/** What a caller's handler heard: the first callback, as text. */
	private String mHeard;

	/**
	 * Each callback packs its arguments into one string, so a single comparison shows both which
	 * callback fired and with what.
	 */
	private final InvokerJSON.InvokerHandlerJSON mJsonHandler = new InvokerJSON.InvokerHandlerJSON() {
		public void onIJData(InvokerJSON invoker, JSONObject jobj) {
			mHeard = "data " + jobj.getJSONObject("data").getString("user_id");
		}

		public void onIJFailedWrongJSON(InvokerJSON invoker, String serverRes) {
			mHeard = "wrong " + serverRes;
		}

		public void onIJFailedCancled(InvokerJSON invoker) {
			mHeard = "cancelled";
		}

		public void onIJFailedNetwork(InvokerJSON invoker, int responseCode, String errorStr) {
			mHeard = "network " + responseCode + " " + errorStr;
		}

		public void onIJFailedAuthor(InvokerJSON invoker, String nounce) {
			mHeard = "author " + nounce;
		}
	};

	/** A reply of the server as a caller's class. */
	public static class Reply {
		public int code;
		public List<JSONObject> data;
	}

	/**
	 * onIJCConvObject decides success: a reply whose code is not 0 gives null, and the test then
	 * expects onIJCFailedWrongConv with the raw server text, whose msg field is read.
	 */
	private final InvokerJSONConv.InvokerHandlerJSONConv mConvHandler = new InvokerJSONConv.InvokerHandlerJSONConv() {
		public Object onIJCConvObject(InvokerJSONConv invoker, String requestStr) {
			Reply r = JSON.parseObject(requestStr, Reply.class);
			return r.code == 0 ? r : null;
		}

		public void onIJCData(InvokerJSONConv invoker, Object conv) {
			mHeard = "buddies " + ((Reply) conv).data.size();
		}

		public void onIJCFailedWrongConv(InvokerJSONConv invoker, String serverRes) {
			mHeard = "wrong " + JSON.parseObject(serverRes).getString("msg");
		}

		public void onIJCFailedCancled(InvokerJSONConv invoker) {
			mHeard = "cancelled";
		}

		public void onIJCFailedNetwork(InvokerJSONConv invoker, int responseCode, String errorStr) {
			mHeard = "network " + responseCode;
		}

		public void onIJCFailedAuthor(InvokerJSONConv invoker, String nounce) {
			mHeard = "author";
		}
	};

	private final InvokerUploader.InvokerUploaderHandler mUpHandler = new InvokerUploader.InvokerUploaderHandler() {
		public void onIUData(InvokerUploader invoker, String data) {
			mHeard = data;
		}

		public void onIUFailedCancled(InvokerUploader invoker) {
			mHeard = "cancelled";
		}

		public void onIUFailedNetwork(InvokerUploader invoker, int responseCode, String errorStr) {
			mHeard = "network " + responseCode;
		}

		public void onIUFailedAuthor(InvokerUploader invoker, String nounce) {
			mHeard = "author";
		}
	};

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	/**
	 * Clearing mHeard after reading is required: without it the next heard() would return the old
	 * text at once, and the final assertNull in the refusal test would fail.
	 */
	private String heard() {
		AppHost.waitFor(() -> mHeard != null);
		String res = mHeard;
		mHeard = null;
		return res;
	}

	/**
	 * Per the test's own comments, true sends the call as a GET with a query and false as a POSTed
	 * form.
	 */
	private InvokerJSON json(boolean get) {
		InvokerJSON inv = new InvokerJSON(get);
		inv.setHandlerJSON(mJsonHandler);
		return inv;
	}

	private InvokerJSONConv conv() {
		InvokerJSONConv inv = new InvokerJSONConv(false);
		inv.setHandlerJSONConv(mConvHandler);
		return inv;
	}

	@Test
	public void invokersCallServerFunctionsAndHandBackTheirJson() throws Exception {
		// user_login by GET with a query, then the same account by a POSTed form: the same user
		json(true).invoke("user_login", "third_id", "inv-1", "display_name", "Ann", "user_type", "U_QQ");
		// Drops the "data " prefix to keep the user_id that the server gave the account.
		String uid = heard().substring("data ".length());
		// Same third_id without display_name, by POST: the test expects the same user_id back.
		json(false).invoke("user_login", "third_id", "inv-1", "user_type", "U_QQ");
		assertEquals("data " + uid, heard());

		conv().invoke("buddy_list", "user_id", uid);
		// A freshly created user has an empty buddy list, so the converted Reply has 0 entries.
		assertEquals("buddies 0", heard());

		// a multipart upload with a file part; the server then serves the file
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stamp.txt");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write("stamp".getBytes("UTF-8"));
		}
		InvokerUploader up = new InvokerUploader();
		up.setHandlerUploader(mUpHandler);
		up.addStringPara("card_uuid", "inv-card-1");
		// A string part with Chinese text, fetched back later to check that string parts are sent
		// as UTF-8.
		up.addStringPara("info.json", "{\"card_type\":\"id\",\"creator_id\":\"" + uid + "\",\"name\":\"张三\"}");
		up.addFilePara("stamp", pic.getPath());
		up.invoke("card_add");
		// The uploader hands back the raw reply text, so it is parsed here.
		JSONObject reply = JSON.parseObject(heard());
		assertEquals(0, reply.getIntValue("code"));
		assertEquals("CREATED", reply.getJSONObject("data").getString("card_status"));

		// Overriding onPostExecute is how the plain task's result reaches mHeard; each request
		// below builds a task of its own.
		HttpGetTask get = new HttpGetTask() {
			@Override
			protected void onPostExecute(String result) {
				mHeard = result;
			}
		};
		// The file is served under the card_uuid given above and the uploaded file's name.
		get.setOrgRequest(InvokerUti.ROOT_URL + "static/card/inv-card-1/res/stamp.txt");
		get.execute();
		assertEquals("stamp", heard());
		// string parts go as UTF-8: the stored info keeps its Chinese text
		get = new HttpGetTask() {
			@Override
			protected void onPostExecute(String result) {
				mHeard = result;
			}
		};
		get.setOrgRequest(InvokerUti.ROOT_URL + "static/card/inv-card-1/info.json");
		get.execute();
		assertEquals("张三", JSON.parseObject(heard()).getString("name"));

		HttpPostTask post = new HttpPostTask() {
			@Override
			protected void onPostExecute(String result) {
				mHeard = result;
			}
		};
		// Lists the cards of a creator; the one just uploaded is expected first.
		post.setOrgRequest(InvokerUti.ROOT_URL + "card_list");
		post.addNameValuePair("creator_id", uid);
		post.execute();
		assertEquals("inv-card-1", JSON.parseObject(heard()).getJSONArray("data").getJSONObject(0)
				.getString("card_uuid"));
	}

	@Test
	public void serverRefusalsReachTheFailureCallbacks() {
		// an unknown function is a 404: a network failure with its code
		json(true).invoke("no_such_function", "a", "1");
		// The trailing space comes from the format "network " + code + " " + errorStr with an
		// empty errorStr on a 404.
		assertEquals("network 404 ", heard());

		InvokerUploader up = new InvokerUploader();
		up.setHandlerUploader(mUpHandler);
		up.addStringPara("a", "1");
		up.invoke("no_such_function");
		assertEquals("network 404", heard());
		// A second invoke on an invoker that was already sent returns false.
		assertFalse(up.invoke("no_such_function")); // a sent invoker is not sent again

		// a reply the caller's converter turns down
		conv().invoke("buddy_list", "user_id", "nobody");
		// The server answers with a non-zero code and msg "unknown user: nobody"; the converter
		// returns null for it.
		assertEquals("wrong unknown user: nobody", heard());

		// bad calls are refused at once, as is a second call on an invoker that has been sent
		InvokerJSON once = json(true);
		once.invoke("user_login", "third_id", "inv-2");
		// Waits for the first call's callback so that mHeard is clear before the refused calls are
		// checked.
		heard();
		assertFalse(once.invoke("user_login", "third_id", "inv-2"));
		// Arguments after the function name come in name/value pairs; a name without a value is
		// refused, as is an empty function name.
		assertFalse(json(true).invoke("user_login", "third_id"));
		assertFalse(json(true).invoke(""));
		// Refused calls fire no callback.
		assertNull(mHeard);
	}

	@Test
	public void transportFailuresReachTheFailureCallbacks() throws Exception {
		// Bound to loopback with port 0, so the system picks a free port, read back when ROOT_URL
		// is built.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/text", ex -> {
			byte[] b = "plain text".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		other.createContext("/secret", ex -> {
			// A 401 with a WWW-Authenticate header; the header's value is expected to reach
			// onIJFailedAuthor as the nounce. -1 sends no body.
			ex.getResponseHeaders().set("WWW-Authenticate", "nonce-7");
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		other.start();
		String root = InvokerUti.ROOT_URL;
		// ROOT_URL is a mutable static, so function names now map onto this server's /text and
		// /secret contexts; the finally block restores it for the other tests.
		InvokerUti.ROOT_URL = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
		try {
			json(true).invoke("text");
			// A 200 whose body is not JSON reaches onIJFailedWrongJSON with the body.
			assertEquals("wrong plain text", heard());

			json(true).invoke("secret");
			assertEquals("author nonce-7", heard());

			InvokerJSON cancelled = json(true);
			cancelled.invoke("text");
			// Cancelled right after invoke; the test expects the cancelled callback rather than
			// data.
			cancelled.cancel(true);
			assertEquals("cancelled", heard());

			other.stop(0);
			json(false).invoke("text", "a", "1");
			// With the server stopped the connection fails, and the test expects code 2 with
			// ERROR_NETWORK_IO_EXCEPTION.
			assertEquals("network 2 ERROR_NETWORK_IO_EXCEPTION", heard());
		} finally {
			InvokerUti.ROOT_URL = root;
			// Stops the server here as well, so it is stopped even if an assertion fails before
			// the earlier stop.
			other.stop(0);
		}
	}
}
