/*
 * Tests the card gallery that opens when a row of the main list is tapped. Cards are either saved
 * directly through AppHost.saveCard or created by pressing the + button and leaving the editor.
 * Menu items are run by building a fresh RoboMenu through onCreateOptionsMenu and passing the
 * chosen item to onOptionsItemSelected. The page views, the indicator's page, the card's badge and
 * the animation service's state are read from private fields by reflection. Server state is
 * checked through the card_list call, and toasts are cleared before each tap, so a toast assertion
 * sees only what that tap produced.
 */
package wsd.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsd.card.AppHost.call;
import static wsd.card.AppHost.field;
import static wsd.card.AppHost.pick;
import static wsd.card.AppHost.signOut;
import static wsd.card.AppHost.startedService;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CertiManager;
import wsd.card.engine.view.FCardIDView;
import wsd.card.engine.view.FCardView;
import wsd.card.pop.anim.AnimEngine;
import wsd.card.pop.anim.AnimPhase;
import wsd.card.pop.gif.GIFFrameManager;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

/**
 * The gallery opened from the main list's row: browse and switch, dispatch, use, delete, demo and
 * export, with the refusals their menu items check.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private Application mApp;
	private CertiManager mCm;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
		// A single CertiManager taken from the application, used to check the local database and
		// card files after each action.
		mCm = CertiManager.getInstance(mApp);
	}

	@Test
	public void rowOpensTheTypesCardsInThePagerAndSwitchTurnsThePage() throws Exception {
		ActivityMain main = AppHost.start();
		String older = createThroughEditor(main, "coupon");
		// Two coupons are made: older goes through the editor and newer is saved straight away, so
		// page 0 and page 1 can be told apart.
		String newer = saveCard("coupon", CardStatus.CREATED);

		ActivityGallery g = openGallery(main);
		assertEquals(2, g.jvp_gallery.getAdapter().getCount());
		// The later-saved card is on page 0, so the pager lists cards newest first.
		assertEquals(newer, card(g, 0).getCardTemplate().getCardInfo().getUUID());
		Menu menu = menu(g);
		assertNotNull(menu.findItem(R.id.mn_item_dispatch));
		// A created coupon in the created list offers dispatch but has no use item.
		assertNull(menu.findItem(R.id.mn_item_use));

		// The page is changed without scrolling, and the test then waits for the indicator and for
		// that page's template before reading it.
		g.jvp_gallery.setCurrentItem(1, false);
		AppHost.waitFor(() -> currentPage(g) == 1 && card(g, 1) != null && card(g, 1).getCardTemplate() != null);
		FCardView v = card(g, 1);
		assertEquals(older, v.getCardTemplate().getCardInfo().getUUID());
		assertEquals(0, v.getDisplayedChild());
		// Switch flips the shown page view from 0 to 1 and back to 0 again, and no toast is shown.
		tap(g, R.id.mn_item_switch);
		assertEquals(1, v.getDisplayedChild());
		assertEquals(1, v.getCurrPageIndex());
		tap(g, R.id.mn_item_switch);
		assertEquals(0, v.getDisplayedChild());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dispatchGivesTheCardToTheChosenBuddy() throws Exception {
		ActivityMain main = AppHost.start();
		String buddy = AppHost.signIn(R.id.frame_login_weibo).getUID();
		AppHost.runServices(); // its syncs while it is signed in: buddies are stored under the signed-in user
		AppHost.waitFor(() -> AppHost.broadcast("wsd.card.BC_BUDDY_LIST_LOADED") != null);
		// The first account is used only as the buddy. The test then signs in with the other
		// button as the owner of the card.
		signOut();
		String me = AppHost.signIn(R.id.frame_login_qq).getUID();
		String uuid = createThroughEditor(main, "coupon");
		// A card made in the editor by a signed-in user reaches the server as CREATED under its
		// creator_id.
		assertEquals("CREATED", serverCard("creator_id", me, uuid).getString("card_status"));

		ActivityGallery lonely = openGallery(main);
		tap(lonely, R.id.mn_item_dispatch);
		// Before any buddy link exists, dispatch only shows hint_no_buddy. This gallery is
		// finished so that the next openGallery gets a fresh one.
		assertToast(R.string.hint_no_buddy);
		lonely.finish();

		// The buddy link is made on the server first and then loaded into the local buddy list for
		// me.
		call("buddy_add", "user_id", me, "friend_id", buddy);
		AppHost.startRemoteInfoLoader(RemoteInfoLoader.ACT_LOAD_BUDDYS, RemoteInfoLoader.PARA_USER_ID, me);
		AppHost.runServices();
		AppHost.waitFor(() -> BuddyManager.getInstance(mApp).getBuddyList(me).size() == 1);
		RecyclerView rv = main.findViewById(R.id.rv_card_list);
		// After the buddy list is loaded, the row's card shows the card_weibanbu badge, and the
		// gallery opened next shows it too.
		AppHost.waitFor(() -> "card_weibanbu".equals(badge(rv.getChildAt(0).findViewById(R.id.ccv_card))));
		ActivityGallery g = openGallery(main);
		assertEquals("card_weibanbu", badge(card(g, 0)));
		tap(g, R.id.mn_item_dispatch);
		// The buddy dialog has one entry, so index 0 is the buddy.
		pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
		AppHost.waitFor(() -> mCm.dbGetCardBaseInfoByUUID(uuid).getCardStatus() == CardStatus.ASSIGNED);

		// The holder is written to both the database record and the stored card info. On the
		// server, the card is then listed under the buddy's holder_id.
		assertEquals(buddy, mCm.dbGetCardBaseInfoByUUID(uuid).getHolderID());
		assertEquals(buddy, mCm.loadCardInfoByUUID(uuid).getHolderID());
		assertEquals("ASSIGNED", serverCard("holder_id", buddy, uuid).getString("card_status"));
		AppHost.waitFor(() -> "card_yibanbu".equals(badge(card(g, 0))));
		// An assigned card stays in the created list as its only row, now with the card_yibanbu
		// badge.
		assertEquals(1, rv.getAdapter().getItemCount());
		assertEquals("card_yibanbu", badge(rv.getChildAt(0).findViewById(R.id.ccv_card)));

		// now assigned: neither dispatched again nor deleted
		tap(g, R.id.mn_item_dispatch);
		assertToast(R.string.hint_cann_dispatch);
		tap(g, R.id.mn_item_del);
		assertToast(R.string.msg_cant_del_assgined);
		// The refused delete leaves the card on the server.
		assertNotNull(serverCard("holder_id", buddy, uuid));
	}

	@Test
	public void heldCardIsUsedWithItsAnimationThenRefusedAndDeleted() throws Exception {
		ActivityMain main = AppHost.start();
		String me = AppHost.signIn(R.id.frame_login_weibo).getUID();
		signOut();
		AppHost.signIn(R.id.frame_login_qq);
		// The card exists only on the server, with the first account as its holder. It reaches the
		// device only through the held-list sync after signing back in.
		String uuid = cardMadeElsewhere("coupon", me);
		signOut();
		AppHost.signIn(R.id.frame_login_weibo);
		AppHost.runServices(); // the sign-in's sync of the held list
		AppHost.waitFor(() -> mCm.dbGetCardBaseInfoByUUID(uuid) != null);

		// the held list; its card's info.json is fetched while the gallery is open
		main.getActionBar().setSelectedNavigationItem(1);
		RecyclerView rv = main.findViewById(R.id.rv_card_list);
		// List type 200 is the held list that navigation item 1 selects.
		AppHost.waitFor(() -> ((AdapterCardTypeList) rv.getAdapter()).getListType() == 200);
		ActivityGallery g = openGallery(main);
		// The held list's gallery has no dispatch item.
		assertNull(menu(g).findItem(R.id.mn_item_dispatch));
		assertEquals("card_yibanbu", badge(card(g, 0)));
		FCardView row = rv.getChildAt(0).findViewById(R.id.ccv_card);
		// the row draws the card once its info.json is in
		AppHost.waitFor(() -> "card_yibanbu".equals(badge(row)));

		tap(g, R.id.mn_item_use);
		// Using the card sets USED both locally and on the server. It also starts AnimEngine with
		// anim_heart, which plays the beat phase and then the fly phase.
		AppHost.waitFor(() -> mCm.dbGetCardBaseInfoByUUID(uuid).getCardStatus() == CardStatus.USED);
		assertEquals("USED", serverCard("holder_id", me, uuid).getString("card_status"));
		Intent anim = startedService(AnimEngine.class);
		assertEquals("anim_heart", anim.getStringExtra(AnimEngine.PARA_ANIM_RES_ID));
		assertEquals(List.of("beat", "fly"), play(anim));
		// The gallery page and the main row both move to the card_yishiyong badge.
		AppHost.waitFor(() -> "card_yishiyong".equals(badge(card(g, 0))));
		AppHost.waitFor(() -> "card_yishiyong".equals(badge(row)));

		tap(g, R.id.mn_item_use);
		// A card that is already used is refused with msg_cant_used.
		assertToast(R.string.msg_cant_used);

		// a held card, even used, may be deleted: card_delete, then it is gone and the gallery closes
		tap(g, R.id.mn_item_del);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		AppHost.waitFor(g::isFinishing);
		// The card is gone from the local database and from the holder's list on the server.
		assertNull(mCm.dbGetCardBaseInfoByUUID(uuid));
		assertNull(serverCard("holder_id", me, uuid));
	}

	@Test
	public void deleteAfterConfirmRemovesTheGuestsCardAndTheLastClosesTheGallery() throws Exception {
		ActivityMain main = AppHost.start();
		String older = createThroughEditor(main, "coupon");
		String newer = saveCard("coupon", CardStatus.CREATED);
		ActivityGallery g = openGallery(main);
		RecyclerView rv = main.findViewById(R.id.rv_card_list);

		tap(g, R.id.mn_item_del);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Deleting page 0 removes newer. One page is left and the gallery stays open.
		AppHost.waitFor(() -> g.jvp_gallery.getAdapter().getCount() == 1);
		assertFalse(g.isFinishing());
		assertNull(mCm.dbGetCardBaseInfoByUUID(newer));
		// Deletion also removes the card's info directory, not only its database record.
		assertFalse(new File(CertiManager.getCardInfoDir(newer)).exists());
		// The main row's count text drops to 1.
		AppHost.waitFor(() -> rv.getChildCount() == 1 && main.getString(R.string.main_item_card_count, 1)
				.equals(((TextView) rv.getChildAt(0).findViewById(R.id.tv_count)).getText().toString()));
		AppHost.waitFor(() -> card(g, 0) != null && card(g, 0).getCardTemplate() != null);
		// The remaining page now shows older.
		assertEquals(older, card(g, 0).getCardTemplate().getCardInfo().getUUID());

		tap(g, R.id.mn_item_del);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Deleting the last card closes the gallery, and the main list shows its empty text with
		// no items.
		AppHost.waitFor(g::isFinishing);
		assertNull(mCm.dbGetCardBaseInfoByUUID(older));
		AppHost.waitFor(() -> main.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, rv.getAdapter().getItemCount());
	}

	@Test
	public void demoPlaysTheCardsLiveAnimationToItsEnd() throws Exception {
		ActivityMain main = AppHost.start();
		// One id card is enough for the demo, which uses the id template's animation.
		saveCard("id", CardStatus.CREATED);
		ActivityGallery g = openGallery(main);
		tap(g, R.id.mn_item_demo);
		Intent anim = startedService(AnimEngine.class);
		assertEquals(AnimEngine.VALUE_ACTION_START, anim.getStringExtra(AnimEngine.PARA_ACTION_TYPE));
		assertEquals("anim_fs_dese", anim.getStringExtra(AnimEngine.PARA_ANIM_RES_ID));
		// Demo starts the animation with VALUE_ACTION_START and anim_fs_dese, which plays the
		// start phase and then the rise phase.
		assertEquals(List.of("start", "rise"), play(anim));
	}

	@Test
	public void exportDrawsTheCardToAJpegInTheAppsStorage() throws Exception {
		ActivityMain main = AppHost.start();
		saveCard("coupon", CardStatus.CREATED);
		ActivityGallery g = openGallery(main);
		tap(g, R.id.mn_item_export);
		// The export toast's text is the path of the written file.
		File f = new File(ShadowToast.getTextOfLatestToast());
		assertEquals(new File(mApp.getExternalFilesDir(null), ActivityGallery.EXPORT_DIR), f.getParentFile());
		// The file name is the template's mName, then "_", and ends with ".jpg".
		assertTrue(f.getName(), f.getName().startsWith(card(g, 0).getCardTemplate().mName + "_")
				&& f.getName().endsWith(".jpg"));
		byte[] head = new byte[2];
		System.arraycopy(Files.readAllBytes(f.toPath()), 0, head, 0, 2);
		// The first two bytes must be 0xFF 0xD8, the marker every JPEG stream begins with.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
	}

	@Test
	public void exportAndDeleteWorkBeforeTheCardsTemplateHasLoaded() throws Exception {
		ActivityMain main = AppHost.start();
		String uuid = saveCard("coupon", CardStatus.CREATED);
		assertTrue(new File(CertiManager.getCardInfoDir(uuid), "info.json").delete()); // its template cannot load
		RecyclerView rv = main.findViewById(R.id.rv_card_list);
		AppHost.waitFor(() -> rv.getChildCount() > 0);
		rv.getChildAt(0).findViewById(R.id.frame_cv).performClick();
		ActivityGallery g = AppHost.next(main, ActivityGallery.class);
		// The wait stops at the page view without its template, since a card without info.json
		// never gets one.
		AppHost.waitFor(() -> g.mSavedCardInfoList != null && card(g, 0) != null);
		assertNull(card(g, 0).getCardTemplate());

		tap(g, R.id.mn_item_export);
		assertNull(ShadowToast.getTextOfLatestToast()); // nothing drawn yet, nothing written
		// Delete still asks for confirmation and then closes the gallery, even though no template
		// was drawn.
		tap(g, R.id.mn_item_del);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		AppHost.waitFor(g::isFinishing);
		assertNull(mCm.dbGetCardBaseInfoByUUID(uuid));
	}

	@Test
	public void dispatchAndDeleteAreRefusedByTemplateStatusAndSignIn() throws Exception {
		ActivityMain main = AppHost.start();
		// Row 1 is the id type's row and row 0 is the coupons' row, as the two openGallery calls
		// rely on.
		saveCard("id", CardStatus.CREATED);
		String created = saveCard("coupon", CardStatus.CREATED);
		String assigned = saveCard("coupon", CardStatus.ASSIGNED);
		String used = saveCard("coupon", CardStatus.USED);

		ActivityGallery ids = openGallery(main, 1);
		assertNull(menu(ids).findItem(R.id.mn_item_dispatch));
		// The id template's menu has no dispatch item. Calling the handler with that id anyway
		// gives the plain "Can not dispatch" text rather than a string resource.
		ids.onOptionsItemSelected(new RoboMenuItem(R.id.mn_item_dispatch));
		assertEquals("Can not dispatch", ShadowToast.getTextOfLatestToast());

		ActivityGallery g = openGallery(main, 0);
		// The coupons appear newest first: used, then assigned, then created.
		String[] order = { used, assigned, created };
		for (int i = 0; i < order.length; i++) {
			g.jvp_gallery.setCurrentItem(i, false);
			final int index = i;
			AppHost.waitFor(() -> currentPage(g) == index && card(g, index) != null
					&& card(g, index).getCardTemplate() != null);
			assertEquals(order[i], card(g, i).getCardTemplate().getCardInfo().getUUID());
			tap(g, R.id.mn_item_dispatch);
			// Used and assigned cards give hint_cann_dispatch and refuse deletion while keeping
			// their record. The created card, held by the guest, gives hint_no_login instead.
			assertToast(i < 2 ? R.string.hint_cann_dispatch : R.string.hint_no_login);
			if (i < 2) {
				tap(g, R.id.mn_item_del);
				assertToast(R.string.msg_cant_del_assgined);
				assertNotNull(mCm.dbGetCardBaseInfoByUUID(order[i]));
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The + button, the template picked in the dialog, the editor left at once. */
	private String createThroughEditor(ActivityMain main, String type) {
		// The position of the type in the template type list is the entry picked in the chooser
		// dialog.
		main.findViewById(R.id.bt_add).performClick();
		pick((MaterialDialog) ShadowDialog.getLatestDialog(),
				CardTemplateManager.getInstance(main).getTemplateTypeList().indexOf(type));
		ActivityCardEdit edit = AppHost.next(main, ActivityCardEdit.class);
		AppHost.waitFor(() -> edit.mCardTmp != null);
		String uuid = edit.mCardTmp.getCardInfo().getUUID();
		edit.finish();
		// Only a signed-in user gets a dialog when the editor is left, and its positive button is
		// pressed. A guest's card is stored without one.
		if (!AuthManager.getInstance(mApp).getLoginUser(CardUserInfo.class).isGuest()) {
			((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		}
		// The uuid is returned only after the card's database record exists.
		AppHost.waitFor(() -> mCm.dbGetCardBaseInfoByUUID(uuid) != null);
		return uuid;
	}

	/** Saves a guest's card as the editor does when it is left. */
	private static String saveCard(String type, CardStatus status) {
		// Id cards come from createRandomIDCard, and every other type from createByType. The
		// status is set before the save, which sends the "new" broadcast.
		CardInfo ci = "id".equals(type) ? FCardIDView.createRandomIDCard() : CardInfo.createByType(type);
		ci.setCardStatus(status);
		return AppHost.saveCard(ci, "wsd.card.cardinfo.new").getUUID();
	}

	/** A card the signed-in user made on another phone, given to holder there: only on the server. */
	private String cardMadeElsewhere(String type, String holder) throws Exception {
		CardInfo ci = CardInfo.createByType(type);
		// card_assign_user_id gives the card to holder on the server, and nothing is saved
		// locally.
		call("card_add", "card_uuid", ci.getUUID(), "info.json", ci.toJSONObj().toString(),
				"card_assign_user_id", holder);
		return ci.getUUID();
	}

	private ActivityGallery openGallery(ActivityMain main) throws Exception {
		return openGallery(main, 0);
	}

	/** Taps the main list's row; the gallery once its first card is drawn. */
	private ActivityGallery openGallery(ActivityMain main, int row) throws Exception {
		RecyclerView rv = main.findViewById(R.id.rv_card_list);
		// The wait lasts until the requested row exists, because a tap on a missing child would
		// fail.
		AppHost.waitFor(() -> rv.getChildCount() > row);
		rv.getChildAt(row).findViewById(R.id.frame_cv).performClick();
		ActivityGallery g = AppHost.next(main, ActivityGallery.class);
		AppHost.waitFor(() -> {
			// Each poll runs pending services, so the loaders the gallery starts, such as a held
			// card's info.json fetch, can finish.
			AppHost.runServices();
			return g.mSavedCardInfoList != null && card(g, 0) != null && card(g, 0).getCardTemplate() != null;
		});
		return g;
	}

	/** The card view of the pager's page. */
	private static FCardView card(ActivityGallery g, int index) {
		// mChildList maps a page index to its view. Pages not built yet give null, which every
		// caller checks for.
		return ((Map<?, FCardView>) field(g, ActivityGallery.class, "mChildList")).get(index);
	}

	/** The page the circle indicator marks. */
	private static int currentPage(ActivityGallery g) {
		// The indicator's private mCurrentPage, read by reflection.
		return (Integer) field(g.indicator, g.indicator.getClass(), "mCurrentPage");
	}

	private static Menu menu(ActivityGallery g) {
		// A new menu is built on each call, so its items follow the current card's state at that
		// moment.
		Menu m = new RoboMenu(g);
		g.onCreateOptionsMenu(m);
		return m;
	}

	/** Picks the item of the gallery's menu, as a tap on it does. */
	private static void tap(ActivityGallery g, int id) {
		// Clearing the toast first means assertToast fails if this tap showed none.
		ShadowToast.reset();
		g.onOptionsItemSelected(menu(g).findItem(id));
		AppHost.waitFor(() -> true);
	}

	private void assertToast(int res) {
		assertEquals(mApp.getString(res), ShadowToast.getTextOfLatestToast());
	}

	/** The status badge the card view draws: the name of its drawable. */
	private static String badge(FCardView v) {
		// The bitmap size does not matter. The view is drawn only so the badge field is read after
		// its latest draw.
		v.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		Drawable dr = (Drawable) field(v, FCardView.class, "mDrbDispatchStatus");
		for (int id : new int[] { R.drawable.card_weibanbu, R.drawable.card_yibanbu, R.drawable.card_yishiyong }) {
			// Drawables that come from the same resource share a constant state, and this is how
			// the badge is matched to one of the three names. The result is null when no badge is
			// set or none of them matches.
			if (dr != null && v.getResources().getDrawable(id).getConstantState() == dr.getConstantState()) {
				return v.getResources().getResourceEntryName(id);
			}
		}
		return null;
	}

	/** The server's card of that uuid in the user's card_list (creator_id or holder_id), or null. */
	private static JSONObject serverCard(String by, String uid, String uuid) throws Exception {
		// by is either creator_id or holder_id. The data array is scanned for the uuid, and a null
		// result is used to assert that a card was removed from the server.
		JSONArray list = call("card_list", by, uid).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			if (uuid.equals(list.getJSONObject(i).getString("card_uuid"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Runs the animation service with the intent: the phases it shows in turn, each with its GIF's
	 * frames in the window, until its view leaves the window.
	 */
	private static List<String> play(Intent intent) throws Exception {
		// The service is created and started with the intent, using flags 0 and start id 1. Its
		// animation view is then taken from the private mAnimView.
		AnimEngine e = Robolectric.buildService(AnimEngine.class, intent).create().startCommand(0, 1).get();
		View view = (View) field(e, AnimEngine.class, "mAnimView");
		List<String> phases = new ArrayList<>();
		// A 20 s wall-clock limit, so an animation that never ends fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		// The loop ends only once at least one phase has been seen and the view has then left the
		// window.
		while (phases.isEmpty() || view.isAttachedToWindow()) {
			assertTrue("animation did not end", System.currentTimeMillis() < end);
			// Each pass moves the main looper 20 ms forward and sleeps 2 ms of real time, so work
			// on other threads can move on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(2);
			AnimPhase p = (AnimPhase) field(e, AnimEngine.class, "mPhaseCurr");
			// A phase is recorded once, and only while the view is attached, and at that moment
			// its GIF must already have a frame.
			if (p != null && view.isAttachedToWindow() && !phases.contains(p.name)) {
				assertNotNull(((GIFFrameManager) field(e, AnimEngine.class, "mFramManager")).getImage());
				phases.add(p.name);
			}
		}
		// When the view is gone, no phase is current any more.
		assertNull(field(e, AnimEngine.class, "mPhaseCurr"));
		return phases;
	}
}
