/*
 * Checks the card sync service through the broadcasts it sends. In the first test, a card put on
 * the server under the signed-in user reaches the sent-card store, its info.json is fetched when
 * the list row asks for it, and its picture is fetched after that. The second test shows that a
 * body part added to a MultipartRequest after it is built reaches the server. The third shows that
 * each load action, when it fails, still broadcasts remote_res false and writes no file. Services
 * do not run by themselves here: waitForService keeps running the started ones and collecting
 * their action names in mActs until the wanted action has run.
 */
package wsd.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CertiManager;
import wsd.card.engine.ResourceManager;
import wsd.card.engine.view.FCardView;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.card.util.UriUtil;
import wsd.funny.card.R;

/** The sync service: lists into the store, a card's info.json and pictures downloaded. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoLoaderTest {
	/**
	 * Action names of every service run so far. They are kept across waitForService calls, so an
	 * action that already ran during an earlier wait still counts. JUnit makes a new instance for
	 * each test, so the list starts empty each time.
	 */
	private final List<String> mActs = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	@Test
	public void syncedCardIsDownloadedWithItsPictureAndDrawnInTheList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = AppHost.start();
		CardUserInfo user = AppHost.signIn(R.id.frame_login_qq);
		byte[] png = UserMenuTest.png();
		// The card is posted to the server only, not to the local store, so only the sync can
		// bring it here. The returned uuid names both the card and its picture directory.
		String uuid = LoginTest.addCard(user.getUID(), null, png); // made on another phone
		// Built the same way the service reports it, so the res_uri extra can be compared for
		// equality.
		String picUri = UriUtil.createPicURI(uuid, "photo.png");

		// The sign-in started a sync of the sent-card list; this waits until that action has run.
		waitForService(RemoteInfoLoader.ACT_LOAD_SENDCARD_LIST); // the sign-in's sync
		AppHost.waitFor(() -> AppHost.broadcast("wsd.card.BC_CARDLIST_CREATED_REFRESH") != null);
		assertTrue(AppHost.broadcast("wsd.card.BC_CARDLIST_CREATED_REFRESH").getBooleanExtra("remote_res", false));
		CertiManager cm = CertiManager.getInstance(app);
		// The list sync stores the card's base row but not its info.json, so loadCardInfoByUUID is
		// still null. That missing file is what makes the list row ask the service for it.
		assertEquals(uuid, cm.dbGetFirstSendCardByType(user.getUID(), "coupon").getUUID());
		assertNull(cm.loadCardInfoByUUID(uuid));

		// the list's row finds no info.json and asks the service for it, then for its picture
		waitForService(RemoteInfoLoader.ACT_LOAD_CARDINFO);
		AppHost.waitFor(() -> AppHost.broadcast("wsd.card.BC_CARDINFO_LOADED") != null);
		Intent loaded = AppHost.broadcast("wsd.card.BC_CARDINFO_LOADED");
		assertTrue(loaded.getBooleanExtra("remote_res", false));
		// The broadcast names the card by the coupon card URI made from the same uuid.
		assertEquals(UriUtil.createCardUri("coupon", uuid), loaded.getStringExtra("card_uri"));
		assertTrue(new File(CertiManager.getCardInfoDir(uuid) + "info.json").isFile());
		assertEquals("A trip to the sea", cm.loadCardInfoByUUID(uuid).getPageValue(0).get("wish"));
		RecyclerView list = main.findViewById(R.id.rv_card_list);
		// The row's FCardView gets a template once the card info is available, so both conditions
		// are polled together.
		AppHost.waitFor(() -> list.getChildCount() == 1
				&& ((FCardView) list.getChildAt(0).findViewById(R.id.ccv_card)).getCardTemplate() != null);
		FCardView row = list.getChildAt(0).findViewById(R.id.ccv_card);
		assertEquals(uuid, row.getCardTemplate().getCardInfo().getUUID());

		// The picture load starts only after the drawn row has asked for its resource.
		waitForService(RemoteInfoLoader.ACT_LOAD_RES);
		AppHost.waitFor(() -> AppHost.broadcast("wsd.card.BC_CARDRES_LOADED") != null);
		Intent res = AppHost.broadcast("wsd.card.BC_CARDRES_LOADED");
		assertTrue(res.getBooleanExtra("remote_res", false));
		assertEquals(picUri, res.getStringExtra("res_uri"));
		// The stored file must match the uploaded PNG byte for byte.
		assertArrayEquals(png, Files.readAllBytes(new File(CertiManager.getCardResDir(uuid), "photo.png").toPath()));
		// 12 is the width of UserMenuTest.png (12 x 8), so the bitmap was decoded from the
		// downloaded file through its URI.
		assertEquals(12, ResourceManager.getInstance(app).getBitmapFromURI(picUri).getWidth());
	}

	@Test
	public void aParameterAddedToAMadeRequestIsSent() throws Exception {
		String uid = AppHost.serverUser("third_id", "multipart-1");
		JSONObject[] res = new JSONObject[1];
		// A one-element array lets the lambda store the response. The error listener does nothing,
		// so a failure shows up as waitFor never seeing a response.
		MultipartRequest req = new MultipartRequest(ServerConst.getAPIUrl("card_list"), e -> {
		}, r -> res[0] = r, new HashMap<String, String>(), null);
		// The constructor got an empty map, so creator_id exists only because it was added here.
		// SERVER_OK below shows the late addition went out.
		req.addStringBody("creator_id", uid);
		VolleyInstance.getInstance(RuntimeEnvironment.getApplication()).getQueue().add(req);
		AppHost.waitFor(() -> res[0] != null);
		// The whole reply is the assertion message, so a wrong code shows what the server said.
		assertEquals(res[0].toString(), ServerConst.SERVER_OK, res[0].optInt("code"));
	}

	@Test
	public void failedLoadsBroadcastRemoteResFalse() throws Exception {
		// A fresh random uuid matches nothing on the server, so both loads fail.
		String uuid = UUID.randomUUID().toString(); // on no server
		AppHost.startRemoteInfoLoader(RemoteInfoLoader.ACT_LOAD_CARDINFO, RemoteInfoLoader.PARA_CARD_URI,
				UriUtil.createCardUri("coupon", uuid));
		AppHost.startRemoteInfoLoader(RemoteInfoLoader.ACT_LOAD_RES, RemoteInfoLoader.PARA_RES_URI,
				UriUtil.createPicURI(uuid, "photo.png"));
		AppHost.runServices();
		AppHost.waitFor(() -> AppHost.broadcast("wsd.card.BC_CARDINFO_LOADED") != null
				&& AppHost.broadcast("wsd.card.BC_CARDRES_LOADED") != null);
		// The default passed is true, so a broadcast without the extra fails the assertion as
		// well.
		assertFalse(AppHost.broadcast("wsd.card.BC_CARDINFO_LOADED").getBooleanExtra("remote_res", true));
		assertFalse(AppHost.broadcast("wsd.card.BC_CARDRES_LOADED").getBooleanExtra("remote_res", true));
		assertFalse(new File(CertiManager.getCardInfoDir(uuid) + "info.json").exists());
		assertFalse(new File(CertiManager.getCardResDir(uuid) + "photo.png").exists());

		// Paired by index with answers: each sync action is expected to send the broadcast at the
		// same position.
		String[] syncs = { RemoteInfoLoader.ACT_LOAD_SENDCARD_LIST, RemoteInfoLoader.ACT_LOAD_HOLDCARD_LIST,
				RemoteInfoLoader.ACT_LOAD_BUDDYS };
		String[] answers = { "wsd.card.BC_CARDLIST_CREATED_REFRESH", "wsd.card.BC_CARDLIST_HOLDED_REFRESH",
				"wsd.card.BC_BUDDY_LIST_LOADED" };
		AppHost.withoutServer(() -> {
			for (String act : syncs) {
				// All three are started before runServices, so they run in one batch.
				AppHost.startRemoteInfoLoader(act, RemoteInfoLoader.PARA_USER_ID, "10001");
			}
			AppHost.runServices();
			for (String bc : answers) {
				AppHost.waitFor(() -> AppHost.broadcast(bc) != null);
				assertFalse(bc, AppHost.broadcast(bc).getBooleanExtra("remote_res", true));
			}
		});
	}

	/** Runs the services the app starts until one of the act type has run. */
	private void waitForService(String act) {
		// Each pass of the condition runs whatever services are pending and records their actions.
		// The check then looks at every action collected so far, not just this pass.
		AppHost.waitFor(() -> {
			mActs.addAll(AppHost.runServices());
			return mActs.contains(act);
		});
	}
}
