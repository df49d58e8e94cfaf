/*
 * Sends push broadcasts to the app the way the push client delivers them, and checks what each
 * message type does to the stored card, the main screen's list and the services started. push
 * builds each broadcast from a type, a card URI and a user ID. setUp starts the main activity and
 * signs in. createCardInEditor makes a coupon through the + dialog and the editor and waits until
 * the list shows it, and shownCard reads the card in the list's first row. AppHost.call and
 * serverUser set server state before a push arrives.
 */
package wsd.card.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wsd.card.ActivityCardEdit;
import wsd.card.ActivityMain;
import wsd.card.AppHost;
import wsd.card.RemoteInfoLoader;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CertiManager;
import wsd.card.engine.view.FCardView;
import wsd.card.pop.anim.AnimEngine;
import wsd.card.pop.anim.AnimView;
import wsd.card.util.UriUtil;
import wsd.funny.card.R;

/**
 * Pushes reach the app as the push client delivers them: a broadcast of its action to this
 * package, heard by the receiver the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private Application mApp;
	private ActivityMain mMain;
	private CardUserInfo mUser;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		mApp = RuntimeEnvironment.getApplication();
		mMain = AppHost.start();
		// Signs in through the login button with this ID; mUser is the user the pushes and server
		// calls act for.
		mUser = AppHost.signIn(R.id.frame_login_qq);
	}

	@Test
	public void cardApplyMakesTheCardAssignedToTheApplicant() throws Exception {
		CardInfo card = createCardInEditor();
		String other = AppHost.serverUser("third_id", "push-apply", "display_name", "push-apply");
		// The apply is made on the server before the push, which carries the applicant's user_id.
		AppHost.call("card_apply", "card_uuid", card.getUUID(), "user_id", other);

		push(PushConstant.MSG_CARD_APPLY, card.getUriStr(), other);

		CardInfo ci = CertiManager.getInstance(mApp).loadCardInfoByUUID(card.getUUID());
		assertEquals(CardStatus.ASSIGNED, ci.getCardStatus());
		assertEquals(other, ci.getHolderID());
		// The list row shows the new status too, not only the store.
		assertEquals(CardStatus.ASSIGNED, shownCard().getCardStatus());
	}

	@Test
	public void cardAssignSyncsTheHeldListFromTheServer() throws Exception {
		String other = AppHost.serverUser("third_id", "push-assign", "display_name", "push-assign");
		JSONObject info = CardInfo.createByType("coupon").toJSONObj().put("creator_id", other);
		String uuid = info.getString("card_uuid");
		// the other user's card, given to this user as the editor does on save with a buddy picked
		AppHost.call("card_add", "card_uuid", uuid, "info.json", info.toString(), "card_assign_user_id", mUser.getUID());
		mMain.getActionBar().setSelectedNavigationItem(1); // the held cards
		TextView empty = (TextView) mMain.findViewById(R.id.tv_empty);
		// Waits for the empty held list, so the row count checked later starts from zero.
		AppHost.waitFor(() -> empty.getText().toString().equals(mMain.getString(R.string.card_list_empty_receiv))
				&& empty.getVisibility() == View.VISIBLE);
		// Cleared so the services run after the push are only those it starts.
		shadowOf(mApp).clearStartedServices();

		push(PushConstant.MSG_CARD_ASSIGN, UriUtil.createCardUri("coupon", uuid), mUser.getUID());
		// The assign push starts a held-list load as the first service run.
		assertEquals(RemoteInfoLoader.ACT_LOAD_HOLDCARD_LIST, AppHost.runServices().get(0));

		RecyclerView rv = (RecyclerView) mMain.findViewById(R.id.rv_card_list);
		AppHost.waitFor(() -> rv.getChildCount() == 1);
		assertEquals(View.GONE, empty.getVisibility());
		CardBaseInfo held = CertiManager.getInstance(mApp).dbGetCardBaseInfoByUUID(uuid);
		assertEquals(mUser.getUID(), held.getHolderID());
		assertEquals(other, held.getCreatorID());
		assertEquals(CardStatus.ASSIGNED, held.getCardStatus());
	}

	@Test
	public void cardUsePlaysTheAnimationAndMakesTheCardUsed() throws Exception {
		CardInfo card = createCardInEditor();
		String other = AppHost.serverUser("third_id", "push-use", "display_name", "push-use");
		// Cleared so the next started service is the one the push starts.
		shadowOf(mApp).clearStartedServices();

		push(PushConstant.MSG_CARD_USE, card.getUriStr(), other);

		CardInfo ci = CertiManager.getInstance(mApp).loadCardInfoByUUID(card.getUUID());
		assertEquals(CardStatus.USED, ci.getCardStatus());
		assertEquals(other, ci.getHolderID());
		assertEquals(CardStatus.USED, shownCard().getCardStatus());
		Intent anim = shadowOf(mApp).getNextStartedService();
		assertEquals(AnimEngine.class.getName(), anim.getComponent().getClassName());
		// The animation ID is the coupon template's own.
		assertEquals("anim_heart", anim.getStringExtra(AnimEngine.PARA_ANIM_RES_ID)); // the coupon's
		// The service is built from the started intent, so it plays that animation.
		AnimEngine engine = Robolectric.buildService(AnimEngine.class, anim).create().startCommand(0, 1).get();
		ShadowWindowManagerImpl wm = Shadow.extract(engine.getSystemService(Context.WINDOW_SERVICE));
		// Waits until the frames are loaded and an AnimView is in the window manager.
		AppHost.waitFor(() -> engine.mState == AnimEngine.AnimState.FRAME_LOADED && animShown(wm));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the coupon's animation time
		AppHost.waitFor(() -> !animShown(wm)); // played to its end
	}

	@Test
	public void cardDelRemovesTheCard() throws Exception {
		CardInfo card = createCardInEditor();

		// A delete push needs no user ID.
		push(PushConstant.MSG_CARD_DEL, card.getUriStr(), "");

		assertNull(CertiManager.getInstance(mApp).dbGetCardBaseInfoByUUID(card.getUUID()));
		assertNull(CertiManager.getInstance(mApp).loadCardInfoByUUID(card.getUUID()));
		TextView empty = (TextView) mMain.findViewById(R.id.tv_empty);
		AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, ((RecyclerView) mMain.findViewById(R.id.rv_card_list)).getChildCount());
	}

	@Test
	public void openedNotificationBringsTheMainScreen() throws Exception {
		// Drains the activities started so far, so the checks below see only what the broadcasts
		// start.
		while (shadowOf(mApp).getNextStartedActivity() != null) {
		}
		Intent open = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		open.setPackage(mApp.getPackageName());
		// An extra that is not JSON.
		open.putExtra(JPushInterface.EXTRA_EXTRA, "not json");
		mApp.sendBroadcast(open);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mApp).getNextStartedActivity()); // only a valid push opens it

		open.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("type", PushConstant.MSG_CARD_DEL).toString());
		mApp.sendBroadcast(open);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
		// The started intent must be able to launch the main screen.
		assertNotNull(Robolectric.buildActivity(ActivityMain.class, started).setup().get());
	}

	private static boolean animShown(ShadowWindowManagerImpl wm) {
		// True while the engine's AnimView is among the window manager's views.
		return wm.getViews().stream().anyMatch(v -> v instanceof AnimView);
	}

	private CardInfo createCardInEditor() {
		// Opens the type dialog and picks coupon by its index in the type list, which matches the
		// dialog's order.
		mMain.findViewById(R.id.bt_add).performClick();
		MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
		AppHost.pick(types, CardTemplateManager.getInstance(mApp).getTemplateTypeList().indexOf("coupon"));
		ActivityCardEdit editor = AppHost.next(mMain, ActivityCardEdit.class);
		FCardView cv = (FCardView) ((ViewGroup) editor.findViewById(R.id.frame_content)).getChildAt(0);
		// The editor's template is not there at once; the card is taken once it exists.
		AppHost.waitFor(() -> cv.getCardTemplate() != null);
		CardInfo card = cv.getCardTemplate().getCardInfo();
		// Finishing the editor brings up a dialog, and its positive button saves the card before
		// the editor closes.
		editor.finish();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		AppHost.waitFor(editor::isFinishing);
		AppHost.waitFor(() -> shownCard() != null);
		return card;
	}

	/** The card drawn in the first row of the main screen's list. */
	private CardInfo shownCard() {
		RecyclerView rv = (RecyclerView) mMain.findViewById(R.id.rv_card_list);
		View row = rv.getChildAt(0);
		// No first row yet gives null, which lets callers wait on it.
		if (row == null) {
			return null;
		}
		FCardView cv = (FCardView) row.findViewById(R.id.ccv_card);
		return cv.getCardTemplate() == null ? null : cv.getCardTemplate().getCardInfo();
	}

	private void push(String type, String cardUri, String userId) throws Exception {
		// Uses the notification-received action, sent only to this package, so the receiver the
		// manifest declares hears it.
		Intent i = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		i.setPackage(mApp.getPackageName());
		i.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("type", type).put("card_uri", cardUri)
				.put("user_id", userId).toString());
		mApp.sendBroadcast(i);
		// Idling runs the receiver and any work it posts to the main looper before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
