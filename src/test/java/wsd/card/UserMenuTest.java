/*
 * Drives the profile screen and the left sliding menu as a user would. The first test signs in,
 * lets the sync bring one card, opens the profile and logs out. The second puts a buddy on the
 * server, then opens About, Feedback and the buddy's profile from the menu. The third opens
 * Buddies as a guest. Screens are reached with AppHost.next after a click, and view text is read
 * with text and allText. decodeQr reads the profile's QR image back with ZXing, and png makes the
 * 12 x 8 picture that other tests also upload.
 */
package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wsd.card.auth.CardUserInfo;
import wsd.card.network.ServerConst;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

/** The profile screen and the left menu (About, Feedback, Buddies). */
@RunWith(RobolectricTestRunner.class)
public class UserMenuTest {

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	@Test
	public void profileShowsTheUserAndLogoutStoresAGuest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = AppHost.start();
		CardUserInfo user = AppHost.signIn(R.id.frame_login_qq);
		// A card with no picture, posted only to the server.
		LoginTest.addCard(user.getUID(), null, null);
		// Running the pending services lets the sign-in's sync store the card, which the list then
		// shows as one item.
		AppHost.runServices(); // the sync the sign-in started brings the card
		RecyclerView list = main.findViewById(R.id.rv_card_list);
		AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);

		main.findViewById(R.id.frame_info).performClick();
		ActivityUserInfo profile = AppHost.next(main, ActivityUserInfo.class);
		assertEquals(user.mName, text(profile.findViewById(R.id.tv_id)));
		ImageView type = profile.findViewById(R.id.iv_user_type);
		// getCreatedFromResId tells which drawable the icon was loaded from; a QQ sign-in shows
		// the QQ icon.
		assertEquals(R.drawable.socialize_qq_on, shadowOf(type.getDrawable()).getCreatedFromResId());
		ImageView code = profile.findViewById(R.id.iv_barcode);
		// The profile's QR image must decode to the user link built from the uid.
		assertEquals("fcard://id/user/" + user.getUID(), decodeQr(((BitmapDrawable) code.getDrawable()).getBitmap()));

		profile.findViewById(R.id.bt_logout).performClick();
		assertTrue(profile.isFinishing());
		assertTrue(AuthManager.getInstance(app).getLoginUser(CardUserInfo.class).isGuest());
		assertNotNull(AppHost.broadcast("wsd.card.logout"));
		// After the logout broadcast the list drops the signed-in user's card and shows its empty
		// view.
		AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(main.getString(R.string.default_user_name), text(main.findViewById(R.id.name)));
	}

	@Test
	public void leftMenuOpensAboutFeedbackAndBuddies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityMain main = AppHost.start();
		CardUserInfo user = AppHost.signIn(R.id.frame_login_weixin);
		// a buddy with a portrait on the server, brought by the sync the sign-in started
		String pic = LoginTest.addCard(user.getUID(), null, png());
		// The portrait URL points at the PNG uploaded with the card above, under RES_ROOT_URL +
		// "card/<uuid>/res/". That gives the buddy a 12-pixel-wide portrait, checked at the end.
		String portrait = ServerConst.RES_ROOT_URL + "card/" + pic + "/res/photo.png";
		// The user type U_WEIBO is what makes the buddy's profile show the Sina icon below.
		String fid = AppHost.serverUser("third_id", UUID.randomUUID().toString(), "user_type", "U_WEIBO",
				"display_name", "Buddy", "portrait", portrait);
		AppHost.call("buddy_add", "user_id", user.getUID(), "friend_id", fid);
		// Runs the sign-in's sync, which brings the buddy list.
		AppHost.runServices();

		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		ExpandableListView menu = main.findViewById(R.id.ex_oper_list);
		// Three group rows at positions 0, 1 and 2: About, Feedback, Buddies.
		AppHost.waitFor(() -> menu.getChildCount() == 3);

		click(menu, 0);
		ActivityAbout about = AppHost.next(main, ActivityAbout.class);
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				text(about.findViewById(R.id.tv_version_name)));

		click(menu, 1);
		MQConversationActivity chat = AppHost.next(main, MQConversationActivity.class);
		String chatText = allText(chat.getWindow().getDecorView());
		// The chat screen's text must include the signed-in user's name and portrait URL, passed
		// on as name and avatar lines.
		assertTrue(chatText, chatText.contains("name: " + user.mName));
		assertTrue(chatText, chatText.contains("avatar: " + user.mPortraitURL));

		// Wait until the Buddies group has its child, or expanding it would add no row.
		AppHost.waitFor(() -> menu.getExpandableListAdapter().getChildrenCount(2) == 1);
		click(menu, 2);
		// Expanding Buddies adds its one child as a fourth row, at position 3.
		AppHost.waitFor(() -> menu.getChildCount() == 4);
		assertEquals("Buddy", text(menu.getChildAt(3).findViewById(R.id.name)));
		click(menu, 3);
		ActivityUserInfo buddy = AppHost.next(main, ActivityUserInfo.class);
		assertEquals("Buddy", text(buddy.findViewById(R.id.tv_id)));
		ImageView type = buddy.findViewById(R.id.iv_user_type);
		assertEquals(R.drawable.socialize_sina_on, shadowOf(type.getDrawable()).getCreatedFromResId());
		// On someone else's profile the logout button is hidden.
		assertEquals(View.GONE, buddy.findViewById(R.id.bt_logout).getVisibility());
		ImageView face = buddy.findViewById(R.id.iv_portrait);
		AppHost.waitFor(() -> face.getDrawable() instanceof BitmapDrawable);
		assertEquals(12, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());

		shadowOf(main).clickMenuItem(android.R.id.home);
		// The home button toggles the menu, so a second press closes it.
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void buddiesOfAGuestShowTheHint() {
		ActivityMain main = AppHost.start();
		shadowOf(main).clickMenuItem(android.R.id.home);
		ExpandableListView menu = main.findViewById(R.id.ex_oper_list);
		AppHost.waitFor(() -> menu.getChildCount() == 3);
		click(menu, 2);
		assertEquals(main.getString(R.string.hint_no_buddy), ShadowToast.getTextOfLatestToast());
		// For a guest the hint is shown instead of expanding the group.
		assertFalse(menu.isGroupExpanded(2));
	}

	private static void click(ExpandableListView list, int pos) {
		// getChildAt counts only visible rows, so the list position is shifted by the first
		// visible one. For example, position 3 with row 0 first visible gives child 3.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String allText(View v) {
		// A TextView gives its own text. A ViewGroup gives each child's text followed by a
		// newline, and any other view gives an empty string.
		if (v instanceof TextView) {
			return text(v);
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(allText(((ViewGroup) v).getChildAt(i))).append('\n');
			}
		}
		return b.toString();
	}

	private static String decodeQr(Bitmap bm) throws Exception {
		// Pixels are copied row by row as ARGB ints, with the width as stride, which is the layout
		// RGBLuminanceSource expects. ZXing's decode throws if no QR code is found.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
	}

	/** A 12 x 8 PNG. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; only its size matters to the callers.
		ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
