/*
 * Feeds ActivityScan2 camera frames made by ScanTest.frame and checks what a decoded link does. A
 * card link applies for the card and finishes the screen. A user link adds a buddy once and opens
 * its profile the second time. Other text, or a guest, gets a hint while scanning goes on. open
 * reaches the screen through the main options menu and calls the preview surface's created and
 * changed callbacks by hand; tearDown calls surfaceDestroyed on the same holder. Tests that open
 * the screen twice call tearDown in between. One test draws ViewScannerIndicator on a recording
 * Canvas to check the frame outline's colour.
 */
package wsd.card.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static wsd.card.AppHost.field;
import static wsd.card.ScanTest.callback;
import static wsd.card.ScanTest.deliver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import wsd.card.ActivityMain;
import wsd.card.ActivityScan2;
import wsd.card.ActivityUserInfo;
import wsd.card.AppHost;
import wsd.card.ScanTest;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.barcode.camera.CameraManager;
import wsd.card.barcode.camera.ScannerFrameUtil;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CertiManager;
import wsd.card.util.UriUtil;
import wsd.funny.card.R;

/** The main menu's camera scan entry (ActivityScan2: CameraManager, DecodeThread, DecodeHandler) fed with frames. */
@RunWith(RobolectricTestRunner.class)
public class Scan2Test {
	/**
	 * Holder of the last opened screen's preview surface; tearDown ends that screen through it. It
	 * stays null when no screen was opened.
	 */
	private ShadowSurfaceView.FakeSurfaceHolder mSurface;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		ScanTest.addBackCamera();
	}

	@After
	public void tearDown() {
		if (mSurface != null) { // the preview surface goes away: decode thread and camera end
			// The callback list is copied first, so a callback that removes itself during
			// surfaceDestroyed cannot disturb the loop.
			for (SurfaceHolder.Callback cb : new ArrayList<>(mSurface.getCallbacks())) {
				cb.surfaceDestroyed(mSurface);
			}
		}
	}

	@Test
	public void cardLinkFramesAreDecodedAndAppliedFor() throws Exception {
		ActivityMain main = AppHost.start();
		AppHost.signIn(R.id.frame_login_weibo);
		String cardUri = ScanTest.addCard("coupon");
		CardUserInfo me = AppHost.signIn(R.id.frame_login_qq);

		ActivityScan2 scan = open(main);
		Camera camera = camera(scan);
		// A frame with no QR code fails to decode. The scanner then sets a new one-shot preview
		// callback, which the next line waits for.
		deliver(camera, frame(camera, null)); // nothing to read: the next frame is asked for
		AppHost.waitFor(() -> callback(camera) != null);
		deliver(camera, frame(camera, cardUri));
		AppHost.waitFor(scan::isFinishing);

		// The status view shows the decoded text.
		assertEquals(cardUri, ((TextView) scan.findViewById(R.id.status_view)).getText().toString());
		CardBaseInfo held = CertiManager.getInstance(scan).dbGetFirstReceivCardByType(me.getUID(), "coupon");
		assertEquals(UriUtil.parseCardUUID(cardUri), held.getUUID());
		assertEquals(CardStatus.ASSIGNED, held.getCardStatus());
	}

	@Test
	public void userLinkAddsBuddyOnceThenShowsItsProfile() throws Exception {
		ActivityMain main = AppHost.start();
		CardUserInfo friend = AppHost.signIn(R.id.frame_login_weixin);
		CardUserInfo me = AppHost.signIn(R.id.frame_login_qq);
		String link = UriUtil.createUserUri(friend.getUID());

		ActivityScan2 scan = open(main);
		deliver(camera(scan), frame(camera(scan), link));
		AppHost.waitFor(scan::isFinishing);
		assertEquals(friend.mName, BuddyManager.getInstance(scan).getBuddyInfo(me.getUID(), friend.getUID()).mName);
		// Ends the first screen's camera and decode thread before a second screen opens a new one;
		// open then replaces mSurface.
		tearDown();

		// Exactly one toast, the already-buddy hint, must appear between this count and the
		// profile opening.
		int toasts = ShadowToast.shownToastCount();
		ActivityScan2 again = open(main);
		deliver(camera(again), frame(camera(again), link));
		ActivityUserInfo profile = AppHost.next(again, ActivityUserInfo.class); // after a hint
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(friend.mName, ((TextView) profile.findViewById(R.id.tv_id)).getText().toString());
		// The second scan added no second buddy.
		assertEquals(1, BuddyManager.getInstance(scan).getBuddyList(me.getUID()).size());
	}

	@Test
	public void guestGetsSignInHintsAndOtherTextKeepsScanning() throws Exception {
		ActivityMain main = AppHost.start(); // a guest
		ActivityScan2 scan = open(main);
		Camera camera = camera(scan);
		deliver(camera, frame(camera, "hello world"));
		AppHost.waitFor(() -> scan.getString(R.string.msg_invalide_card_uri, "hello world")
				.equals(ShadowToast.getTextOfLatestToast()));
		// After the invalid text the scanner sets a preview callback again, so the next frame is
		// taken.
		AppHost.waitFor(() -> callback(camera) != null); // scanning goes on
		deliver(camera, frame(camera, UriUtil.createCardUri("coupon", "c-1")));
		AppHost.waitFor(() -> scan.getString(R.string.hint_cann_apply_without_login)
				.equals(ShadowToast.getTextOfLatestToast()));
		tearDown();

		ActivityScan2 again = open(main);
		deliver(camera(again), frame(camera(again), UriUtil.createUserUri("1")));
		AppHost.waitFor(() -> scan.getString(R.string.hint_cann_buddy_without_login)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withoutACameraTheScreenOpensAndClosesQuietly() {
		ActivityMain main = AppHost.start();
		// Removes the back camera added in setUp, so there is no camera to open and cameraManager
		// stays null.
		ShadowCamera.clearCameraInfo();
		ActivityScan2 scan = open(main);
		assertNull(field(scan, ActivityScan2.class, "cameraManager"));
		tearDown(); // the preview surface goes away
		// Cleared so that @After does not send surfaceDestroyed a second time.
		mSurface = null;
	}

	@Test
	public void scanFramesKeepTheirColourAfterResultPointsAreMarked() {
		ViewScannerIndicator v = new ViewScannerIndicator(RuntimeEnvironment.getApplication());
		v.layout(0, 0, 480, 800);
		// One result point is marked, so the next draw paints a green mark as well as the frame.
		v.resetASMarkResultPoint(new ResultPoint[] { new ResultPoint(0.5f, 0.5f) });
		List<Integer> colours = new ArrayList<>();
		// Records the paint colour of every drawRect(Rect, Paint) call; all other drawing goes to
		// the bitmap as usual.
		Canvas rec = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect r, Paint paint) { // the barcode frame's outline
				colours.add(paint.getColor());
			}
		};
		// The second draw comes after the green mark was painted with the paint. If the mark's
		// colour carried over, the second recorded outline colour would differ from actionbar_bg.
		v.draw(rec); // frame, then the green mark
		v.draw(rec);
		int frame = v.getResources().getColor(R.color.actionbar_bg);
		assertEquals(List.of(frame, frame), colours);
	}

	/** The main menu's camera scan entry, ActivityScan2's preview surface made at the view's size. */
	private ActivityScan2 open(ActivityMain main) {
		Menu menu = new RoboMenu(main);
		// The options menu is built on a RoboMenu, so findItem can return the scan entry's item to
		// select.
		main.onCreateOptionsMenu(menu); // the main menu as the screen inflates it
		main.onOptionsItemSelected(menu.findItem(R.id.action_scan2));
		ActivityScan2 scan = AppHost.next(main, ActivityScan2.class);
		// resolveActivity returns null unless ActivityScan2 is declared in the manifest.
		assertNotNull(scan.getPackageManager().resolveActivity(new Intent(scan, ActivityScan2.class), 0));
		SurfaceView view = scan.findViewById(R.id.preview_view);
		mSurface = shadowOf(view).getFakeSurfaceHolder();
		// Created, then changed at the preview view's size, in the order a real surface reports
		// them, so the camera is opened with a known preview size.
		for (SurfaceHolder.Callback cb : new ArrayList<>(mSurface.getCallbacks())) {
			cb.surfaceCreated(mSurface);
		}
		mSurface.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
		return scan;
	}

	private static Camera camera(ActivityScan2 scan) {
		// Two reflection steps: the activity's CameraManager, then its Camera.
		return (Camera) field(field(scan, ActivityScan2.class, "cameraManager"), CameraManager.class, "camera");
	}

	/** A preview frame with a QR code of text (none for null) in the scanner's barcode frame. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview size is in sensor orientation. Point(height, width) is the upright size for
		// the 90-degree back camera, so the barcode frame comes back in the upright coordinates
		// ScanTest.frame expects.
		return ScanTest.frame(text, size.width, size.height,
				ScannerFrameUtil.getFrameBarcodeWithBounds(new Point(size.height, size.width)));
	}
}
