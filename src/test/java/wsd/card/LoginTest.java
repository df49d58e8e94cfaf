/*
 * Tests signing in through ActivityLogin: from the menu header, from each platform button, and
 * when the network or the server fails. The server runs on the port returned by AppHost.prepare.
 * To test a refusal, a local HttpServer bound to that same port answers every request with code 1
 * while AppHost.withoutServer runs. A successful sign-in is checked through the stored login user,
 * the wsd.card.login broadcast, the three loader actions it starts and the data they sync. openId
 * and addCard set up server accounts and cards so that a sign-in on this install finds them.
 */
package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsd.card.AppHost.broadcast;
import static wsd.card.AppHost.call;
import static wsd.card.AppHost.runServices;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.auth.USER_TYPE;
import wsd.card.engine.CertiManager;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

/** Sign in: the menu header, the platform's sign-in, user_login, the sync it starts. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The test server's port, which refusingServer binds again.
	 */
	private int mServerPort;

	@Before
	public void setUp() throws Exception {
		mServerPort = AppHost.prepare().getPort();
	}

	@Test
	public void signInFromMenuStoresUserAndSyncsListsAndBuddies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = AppHost.start();
		TextView name = main.findViewById(R.id.name);
		assertEquals(main.getString(R.string.default_user_name), name.getText().toString());
		// this install's QQ account already has a card, a card given to it and a buddy on the server
		String uid = AppHost.serverUser("third_id", openId(main, SHARE_MEDIA.QZONE), "user_type", "U_QQ",
				"display_name", "before");
		String fid = AppHost.serverUser("third_id", UUID.randomUUID().toString(), "user_type", "U_WEIBO",
				"display_name", "Buddy");
		// uid has made one coupon. fid has given uid another coupon and is uid's buddy.
		addCard(uid, null, null);
		addCard(fid, uid, null);
		call("buddy_add", "user_id", fid, "friend_id", uid);

		// frame_info in the menu header opens the login screen.
		main.findViewById(R.id.frame_info).performClick();
		ActivityLogin login = AppHost.next(main, ActivityLogin.class);
		login.findViewById(R.id.frame_login_qq).performClick();
		AppHost.waitFor(login::isFinishing);

		CardUserInfo user = AuthManager.getInstance(app).getLoginUser(CardUserInfo.class);
		assertEquals(uid, user.getUID());
		assertEquals(USER_TYPE.U_QQ, user.mUserType);
		// The header's name view shows the signed-in user's mName.
		assertEquals(user.mName, name.getText().toString());
		Intent bc = broadcast("wsd.card.login");
		// The login broadcast carries the user as JSON in user_info.
		assertEquals(uid, JSON.parseObject(bc.getStringExtra("user_info"), CardUserInfo.class).getUID());

		// The sync starts three loaders in this order: sent list, held list, buddies.
		assertEquals(List.of(RemoteInfoLoader.ACT_LOAD_SENDCARD_LIST, RemoteInfoLoader.ACT_LOAD_HOLDCARD_LIST,
				RemoteInfoLoader.ACT_LOAD_BUDDYS), runServices());
		AppHost.waitFor(() -> broadcast("wsd.card.BC_CARDLIST_CREATED_REFRESH") != null
				&& broadcast("wsd.card.BC_CARDLIST_HOLDED_REFRESH") != null
				&& broadcast("wsd.card.BC_BUDDY_LIST_LOADED") != null);
		CertiManager cm = CertiManager.getInstance(app);
		// After the sync, the device has uid's own coupon, the coupon fid gave, and fid as a buddy
		// named "Buddy".
		assertEquals(1, cm.dbGetTypeCardRecordByCreator(uid).get(0).mCardCount);
		assertEquals(fid, cm.dbGetFirstReceivCardByType(uid, "coupon").getCreatorID());
		List<BuddyInfo> buddies = BuddyManager.getInstance(app).getBuddyList(uid);
		assertEquals("Buddy", buddies.get(0).mName);
		ExpandableListView menu = main.findViewById(R.id.ex_oper_list);
		// Group 2 of the side menu lists the one loaded buddy.
		AppHost.waitFor(() -> menu.getExpandableListAdapter().getChildrenCount(2) == 1);
	}

	@Test
	public void eachPlatformSignsInWithItsOwnAccountType() {
		AppHost.start();
		// Buttons and types are paired by index.
		int[] buttons = { R.id.frame_login_weibo, R.id.frame_login_qq, R.id.frame_login_weixin };
		USER_TYPE[] types = { USER_TYPE.U_WEIBO, USER_TYPE.U_QQ, USER_TYPE.U_WEIXIN };
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < buttons.length; i++) {
			CardUserInfo user = AppHost.signIn(buttons[i]);
			assertEquals(types[i], user.mUserType);
			assertFalse(TextUtils.isEmpty(user.mName));
			// Set.add returns false on a repeat, so each platform must give a different uid.
			// Signing out between steps makes each sign-in start from the guest.
			assertTrue(ids.add(user.getUID()));
			AppHost.signOut();
		}
	}

	@Test
	public void refusedOrFailedSignInKeepsTheGuest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = AppHost.start();
		// The login activity is built on its own, apart from the main screen's header.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		AppHost.withoutServer(() -> {
			login.findViewById(R.id.frame_login_weixin).performClick();
			// The test waits until the progress dialog has been shown and dismissed. The toast
			// then holds the network error's text.
			AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
			String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
			assertTrue(toast, toast.contains("Exception")); // the network's error, after "Authorize succeed"

			// a server that answers and refuses
			HttpServer refusing = refusingServer(mServerPort);
			try {
				login.findViewById(R.id.frame_login_weixin).performClick();
				AppHost.waitFor(() -> main.getString(R.string.msg_login_error).equals(ShadowToast.getTextOfLatestToast()));
			} finally {
				// The server is stopped in finally so the port is freed even if the wait fails.
				refusing.stop(0);
			}
		});
		// After both failures, the login screen stays open and the user is still the guest. There
		// is no login broadcast, no started service, and the default name remains.
		assertFalse(login.isFinishing());
		assertTrue(AuthManager.getInstance(app).getLoginUser(CardUserInfo.class).isGuest());
		assertNull(broadcast("wsd.card.login"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(main.getString(R.string.default_user_name),
				((TextView) main.findViewById(R.id.name)).getText().toString());
	}

	private static HttpServer refusingServer(int port) {
		try {
			// Every request under "/" gets HTTP 200 with a body whose code is 1 and whose data is
			// null. A failure to bind, for example because the port is taken, is thrown as
			// IllegalStateException.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", ex -> {
				byte[] reply = "{\"code\":1,\"msg\":\"refused\",\"data\":null}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ helpers shared by the
	// sign-in, menu and sync tests

	/** The account id the platform's sign-in gives on this install. */
	static String openId(ActivityMain main, SHARE_MEDIA platform) {
		// A one-element array lets the listener hand back the openid, and the wait below ends once
		// the array holds it.
		String[] res = new String[1];
		UMShareAPI.get(main).getPlatformInfo(main, platform, new UMAuthListener() {
			@Override
			public void onComplete(SHARE_MEDIA p, int action, Map<String, String> data) {
				res[0] = data.get("openid");
			}

			@Override
			public void onError(SHARE_MEDIA p, int action, Throwable t) {
				// A platform error fails the test with the cause attached.
				throw new AssertionError(t);
			}

			@Override
			public void onCancel(SHARE_MEDIA p, int action) {
			}
		});
		AppHost.waitFor(() -> res[0] != null);
		return res[0];
	}

	/**
	 * A coupon card on the server made by creator (given to holder if not null), with a picture
	 * "photo.png" when pic is given; its uuid.
	 */
	static String addCard(String creator, String holder, byte[] pic) throws Exception {
		String uuid = UUID.randomUUID().toString();
		JSONObject values = new JSONObject().put("wish", "A trip to the sea");
		Map<String, String> files = null;
		if (pic != null) {
			values.put("photo", "fcard://res/pic/" + uuid + "/photo.png");
			File f = new File(Files.createTempDirectory("card-pic").toFile(), "photo.png");
			Files.write(f.toPath(), pic);
			files = Map.of("photo.png", f.getPath());
		}
		// Page 0 of mPageValues holds the values. The card starts as CREATED.
		JSONObject info = new JSONObject().put("card_type", "coupon").put("card_uuid", uuid)
				.put("creator_id", creator).put("create_time", System.currentTimeMillis())
				.put("card_status", "CREATED").put("mPageValues", new JSONObject().put("0", values));
		// The two branches exist because Map.of rejects null values, so the assign parameter is
		// added only when holder is given.
		Map<String, String> params = holder == null
				? Map.of("card_uuid", uuid, "info.json", info.toString())
				: Map.of("card_uuid", uuid, "info.json", info.toString(), "card_assign_user_id", holder);
		// files stays null when no picture is given.
		call("card_add", params, files);
		return uuid;
	}
}
