package wsd.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CertiManager;
import wsd.card.util.UriUtil;
import wsd.funny.card.R;

/** The main menu's scan entry (ActivityScan, ZXingScannerView) fed with camera frames. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		addBackCamera();
	}

	@Test
	public void scannedCardLinkIsAppliedForAndStandsInHeldList() throws Exception {
		ActivityMain main = AppHost.start();
		AppHost.signIn(R.id.frame_login_weibo);
		String cardUri = addCard("coupon");
		CardUserInfo me = AppHost.signIn(R.id.frame_login_qq);

		ActivityScan scan = openScan(main);
		show(scan, cardUri);
		AppHost.waitFor(scan::isFinishing);

		CardBaseInfo held = CertiManager.getInstance(main).dbGetFirstReceivCardByType(me.getUID(), "coupon");
		assertEquals(UriUtil.parseCardUUID(cardUri), held.getUUID());
		assertEquals(CardStatus.ASSIGNED, held.getCardStatus());
		main.getActionBar().setSelectedNavigationItem(1); // the held list
		RecyclerView list = main.findViewById(R.id.rv_card_list);
		AppHost.waitFor(() -> list.getChildCount() == 1);
		assertEquals(main.getString(R.string.main_item_card_count, 1),
				((TextView) list.getChildAt(0).findViewById(R.id.tv_count)).getText().toString());
	}

	@Test
	public void scannedUserLinkAddsBuddyOnceThenShowsItsProfile() throws Exception {
		ActivityMain main = AppHost.start();
		CardUserInfo friend = AppHost.signIn(R.id.frame_login_weixin);
		CardUserInfo me = AppHost.signIn(R.id.frame_login_qq);

		ActivityScan scan = openScan(main);
		show(scan, UriUtil.createUserUri(friend.getUID()));
		AppHost.waitFor(scan::isFinishing);
		assertEquals(friend.mName, BuddyManager.getInstance(main).getBuddyInfo(me.getUID(), friend.getUID()).mName);
		// the left menu of the main screen, opened again, lists the buddy
		ExpandableListView menu = AppHost.start().findViewById(R.id.ex_oper_list);
		ExpandableListAdapter buddies = menu.getExpandableListAdapter();
		AppHost.waitFor(() -> buddies.getChildrenCount(2) == 1);
		View row = buddies.getChildView(2, 0, true, null, menu);
		assertEquals(friend.mName, ((TextView) row.findViewById(R.id.name)).getText().toString());

		// the same link again: no second buddy, the hint and the buddy's profile
		scan = openScan(main);
		show(scan, UriUtil.createUserUri(friend.getUID()));
		AppHost.waitFor(() -> main.getString(R.string.hint_already_buddy).equals(ShadowToast.getTextOfLatestToast()));
		ActivityUserInfo profile = AppHost.next(scan, ActivityUserInfo.class);
		assertEquals(friend.mName, ((TextView) profile.findViewById(R.id.tv_id)).getText().toString());
		assertEquals(View.GONE, profile.findViewById(R.id.bt_logout).getVisibility());
		assertEquals(1, BuddyManager.getInstance(main).getBuddyList(me.getUID()).size());
	}

	@Test
	public void guestGetsSignInHintsAndOtherTextKeepsScanning() throws Exception {
		ActivityMain main = AppHost.start(); // a guest

		ActivityScan scan = openScan(main);
		show(scan, "hello world");
		AppHost.waitFor(() -> main.getString(R.string.msg_invalide_card_uri, "hello world")
				.equals(ShadowToast.getTextOfLatestToast()));
		// the scanner goes on: the camera's next frame is decoded
		show(scan, UriUtil.createCardUri("coupon", "c-1"));
		AppHost.waitFor(() -> main.getString(R.string.hint_cann_apply_without_login)
				.equals(ShadowToast.getTextOfLatestToast()));

		scan = openScan(main);
		show(scan, UriUtil.createUserUri("1"));
		AppHost.waitFor(() -> main.getString(R.string.hint_cann_buddy_without_login)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(scan.isFinishing());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	/** The main menu's scan entry, the scanner's camera opened and its preview running. */
	private static ActivityScan openScan(ActivityMain main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		ActivityScan scan = AppHost.next(main, ActivityScan.class);
		AppHost.waitFor(() -> field(scan.mScannerView, "mCameraWrapper") != null);
		CameraPreview preview = (CameraPreview) field(scan.mScannerView, "mPreview");
		AppHost.waitFor(() -> preview.getWidth() > 0);
		preview.showCameraPreview(); // what the preview surface starts on a phone
		return scan;
	}

	/** The scanner's camera delivers a frame holding a QR code of text inside the finder. */
	private static void show(ActivityScan scan, String text) throws Exception {
		Camera camera = ((CameraWrapper) field(scan.mScannerView, "mCameraWrapper")).mCamera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		Rect finder = scan.mScannerView.getFramingRectInPreview(size.height, size.width);
		deliver(camera, frame(text, size.width, size.height, finder));
	}

	/** The camera hands a frame to the one-shot preview callback that is set, and clears it. */
	public static void deliver(Camera camera, byte[] data) {
		Camera.PreviewCallback cb = callback(camera);
		assertNotNull("the scanner asks for no frame", cb);
		camera.setOneShotPreviewCallback(null);
		cb.onPreviewFrame(data, camera);
	}

	/** The preview callback the camera will call with its next frame (null: none). */
	public static Camera.PreviewCallback callback(Camera camera) {
		return (Camera.PreviewCallback) AppHost.field(shadowOf(camera), ShadowCamera.class, "previewCallback");
	}

	/** A back camera mounted at 90 degrees, as on a phone. */
	public static void addBackCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/**
	 * A preview frame (NV21) of width x height as the 90-degree sensor gives it; turned upright,
	 * a QR code of text (none for null) fills the square at the centre of rect (upright coordinates).
	 */
	public static byte[] frame(String text, int width, int height, Rect rect) throws Exception {
		int side = Math.min(rect.width(), rect.height());
		BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int left = rect.centerX() - side / 2, top = rect.centerY() - side / 2;
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, (byte) 128);
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				int x = height - 1 - r - left, y = c - top; // upright (height - 1 - r, c)
				boolean black = qr != null && x >= 0 && y >= 0 && x < side && y < side && qr.get(x, y);
				data[r * width + c] = (byte) (black ? 0 : 255);
			}
		}
		return data;
	}

	/** A card of the signed-in user on the server, posted as the card editor's card_add does. */
	public static String addCard(String type) throws Exception {
		CardInfo ci = CardInfo.createByType(type);
		AppHost.call("card_add", "card_uuid", ci.getUUID(), "info.json", ci.toJSONObj().toString());
		return UriUtil.createCardUri(type, ci.getUUID());
	}

	private static Object field(Object view, String name) {
		return AppHost.field(view, BarcodeScannerView.class, name);
	}
}
