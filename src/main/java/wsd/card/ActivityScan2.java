/*
 * Runs a camera scanner that reads codes and acts on card links and user links. The surface
 * callbacks own the camera: surfaceCreated opens it and starts a DecodeThread tied to handlerCap,
 * surfaceChanged starts the preview and requests one frame, and surfaceDestroyed ends the thread
 * and closes the camera. Each decoded frame reaches handleDecodeOK or handleDecodeFailed, and
 * after a decode only a failure or an unknown code asks for another frame. Card links post a
 * card_apply request and user links a buddy_add request; on a successful reply the result is
 * stored and broadcast, and the screen finishes. mProgressDialog is shared by both request paths.
 */
package wsd.card;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.barcode.CaptureActivity;
import wsd.card.barcode.CaptureActivityHandler;
import wsd.card.barcode.DecodeHandler;
import wsd.card.barcode.DecodeThread;
import wsd.card.barcode.ViewScannerIndicator;
import wsd.card.barcode.ViewfinderResultPointCallback;
import wsd.card.barcode.camera.CameraManager;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CertiManager;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.ToastManager;
import wsd.card.util.UriUtil;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

public class ActivityScan2 extends ActivityBase implements CaptureActivity,
		SurfaceHolder.Callback {
	/**
	 * Non-null only between a successful openDriver in surfaceCreated and the end of
	 * surfaceDestroyed; the other callbacks test it to know whether the camera is live.
	 */
	private CameraManager cameraManager;
	/**
	 * Its handler receives each requested preview frame for decoding off the UI thread; it is set
	 * and cleared together with cameraManager.
	 */
	private DecodeThread decodeThread;
	/**
	 * Created in onCreate, before any surface exists, so surfaceCreated can hand it to the
	 * DecodeThread as the target for results.
	 */
	private CaptureActivityHandler handlerCap;

	private ViewScannerIndicator viewfinderView;
	private TextView statusView;

	SurfaceView preview_view;
	ImageView iv_thum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops the screen from dimming while the preview runs and no touches occur.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_scan);
		viewfinderView = (ViewScannerIndicator) findViewById(R.id.viewfinder_view);
		preview_view = (SurfaceView) findViewById(R.id.preview_view);
		iv_thum = (ImageView) findViewById(R.id.iv_thum);
		statusView = (TextView) findViewById(R.id.status_view);

		SurfaceHolder surfaceHolder = preview_view.getHolder();
		// All camera work happens in the three surface callbacks below, because openDriver needs
		// this holder.
		surfaceHolder.addCallback(this);
		handlerCap = new CaptureActivityHandler(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and just closes the
		// scanner.
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MyDebug.i(String.format("surfaceCreated:%s", holder.toString()));
		if (cameraManager != null) {
			MyDebug.e("cameraManager is not null! which should't happen");
		} else {
			cameraManager = new CameraManager(this);
			try {
				// On IOException the manager is discarded and no decode thread is started, which
				// leaves surfaceChanged and surfaceDestroyed with nothing to act on.
				cameraManager.openDriver(holder);
			} catch (IOException e) {
				e.printStackTrace();
				cameraManager = null;
				return;
			}
			decodeThread = new DecodeThread(handlerCap,
					new ViewfinderResultPointCallback(viewfinderView));
			decodeThread.start();
			decodeThread.getHandler().setScanType(DecodeThread.ScanType.BARCODE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		MyDebug.i(String.format("surfaceChanged:(%d,%d)", width, height));
		// A zero-sized surface, such as 0 x 0 during layout, gives the camera no view size, so the
		// preview waits for a later call with real dimensions.
		if (width <= 0 || height <= 0) {
			return;
		}
		if (cameraManager == null) {
			MyDebug.e("cameraManager is null! which should't happen");
		} else {
			cameraManager.updateViewDimesion(width, height);
			// Only one frame is requested here; each later frame is asked for by
			// handleDecodeFailed or by the unknown-code branch of handleDecodeOK.
			cameraManager.startPreview(CameraManager.FrameShotType.NORMAL);
			cameraManager.requestPreviewFrame(decodeThread.getHandler());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MyDebug.i(String.format("surfaceDestroyed:%s", holder.toString()));
		// After a failed openDriver, decodeThread and cameraManager are null: nothing to end.
		if (cameraManager == null) {
			return;
		}
		DecodeHandler dh = decodeThread.getHandler();
		// Pending decode requests are dropped first so the thread reaches quit without working on
		// a stale frame.
		dh.removeMessages(R.id.decode);
		dh.sendEmptyMessage(R.id.quit); // 这样就结束decodeThread.
		decodeThread = null;
		// Drops results still queued for this activity, so no decode callback runs after
		// cameraManager is set to null below.
		handlerCap.removeCallbacksAndMessages(null);
		cameraManager.stopPreview();
		cameraManager.closeDriver();
		cameraManager = null;
	}

	@Override
	public boolean handleDecodeOK(Result rawResult, Bitmap origPic,
			float scaleFactor, long previewTime) {
		String uriString = rawResult.getText();

		// Preview stops on the first hit and no new frame is requested, so one scan produces at
		// most one request. Only a code that is neither a card nor a user link restarts it.
		cameraManager.stopPreview();
		iv_thum.setImageBitmap(origPic);
		statusView.setText(uriString);
		MyDebug.i("handleDecodeOK:" + uriString);

		// As in ActivityScan, both links need a signed-in, non-guest user.
		CardUserInfo cui = AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class);
		// A missing login counts as a guest, so every branch that reaches requestCardApply or
		// requestBuddyAdd has a non-null, non-guest cui.
		boolean guest = null == cui || cui.isGuest();
		if (guest && UriUtil.checkIfCardURI(uriString)) {
			ToastManager.getInstance(getApplication()).show(R.string.hint_cann_apply_without_login);
		} else if (guest && UriUtil.isUserURI(uriString)) {
			ToastManager.getInstance(getApplication()).show(R.string.hint_cann_buddy_without_login);
		} else if (UriUtil.checkIfCardURI(uriString)) {
			String cardType = UriUtil.parseCardType(uriString);
			// A card link whose type parses empty sends no request.
			if (!TextUtils.isEmpty(cardType)) {
				requestCardApply(cardType, uriString);
			}
		} else if (UriUtil.isUserURI(uriString)) {
			String buddy_id = UriUtil.parseUserID(uriString);
			BuddyInfo bi = BuddyManager.getInstance(
					getApplication()).getBuddyInfo(cui.getUID(), buddy_id);
			if (bi != null) {
				// to ActivityUserInfo
				ToastManager.getInstance(this.getApplication()).show(
						"Buddy already in buddy list");
				Intent i = new Intent(this, ActivityUserInfo.class);
				// No IS_FRIEND extra is set, so ActivityUserInfo takes its default of true and
				// hides the password and logout buttons.
				i.putExtra(ActivityUserInfo.CARD_USER_INFO, JSON.toJSONString(bi));
				this.startActivity(i);
			} else {
				requestBuddyAdd(uriString);
			}
		} else {
			ToastManager.getInstance(this).show(getString(R.string.msg_invalide_card_uri, uriString));
			// Unknown codes restart the preview and ask for one new frame, which resumes the scan
			// loop.
			cameraManager.startPreview(CameraManager.FrameShotType.NORMAL);
			cameraManager.requestPreviewFrame(decodeThread.getHandler());
		}
		return false;
	}

	private void requestCardApply(String cardType, String cardURI) {
		// Sends the card's UUID parsed from the link and the current user's UID as form fields.
		Map<String, String> paras = new HashMap<String, String>();
		String card_uuid = UriUtil.parseCardUUID(cardURI);
		CardUserInfo cui = AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class);

		paras.put("card_uuid", card_uuid);
		paras.put("user_id", cui.getUID());

		MultipartRequest req = new MultipartRequest(
				ServerConst.getAPIUrl("card_apply"),
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						ToastManager.getInstance(ActivityScan2.this.getApplication()).show(
								"" + error.getLocalizedMessage());
					}
				}, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mProgressDialog.dismiss();
						if (response.optInt("code") == ServerConst.SERVER_OK) { // success
							// The data string is parsed only when code equals SERVER_OK; any other
							// code just closes the dialog.
							CardBaseInfo baseCardInfo = CardBaseInfo
									.createFromJSONStr(response
											.optString("data"));
							doCardApplied(baseCardInfo);
						}
					}
				}, paras, null);

		// The dialog is assigned before the request is queued, so either listener finds it set
		// when it dismisses it.
		mProgressDialog = new MaterialDialog.Builder(this).title("Title")
				.content("Wait ...").progress(true, 0)
				.progressIndeterminateStyle(true).show();

		VolleyInstance.getInstance(getApplication()).getQueue().add(req);
	}

	/**
	 * The buddy_add request in flight; either listener clears it when the reply arrives.
	 */
	private MultipartRequest mRemoteRequest;
	/**
	 * Shared by the card and buddy paths; the buddy listeners also set it to null after dismissing
	 * it.
	 */
	MaterialDialog mProgressDialog;

	private void requestBuddyAdd(String buddyURI) {
		CardUserInfo cui = AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class);
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("user_id", cui.getUID());
		// friend_id is the user ID parsed from the scanned link, paired with the signed-in user's
		// UID.
		paras.put("friend_id", UriUtil.parseUserID(buddyURI));
		mRemoteRequest = new MultipartRequest(
				ServerConst.getAPIUrl("buddy_add"), mListenerError,
				mListenerData, paras, null);

		mProgressDialog = new MaterialDialog.Builder(this)
				.title(R.string.dialog_title_waiting)
				.content(R.string.dialog_msg_waiting).progress(true, 0)
				.autoDismiss(false).progressIndeterminateStyle(true).show();

		VolleyInstance.getInstance(this).getQueue().add(mRemoteRequest);

	}

	Response.ErrorListener mListenerError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyDebug.e("error:" + error);
			// On an error only the dialog and the request reference are cleared; no buddy is
			// stored.
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mRemoteRequest = null;

		}
	};

	Response.Listener<JSONObject> mListenerData = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			MyDebug.i("response:" + response);
			mRemoteRequest = null;
			mProgressDialog.dismiss();
			mProgressDialog = null;

			if (response.optInt("code") == ServerConst.SERVER_OK) { // success
				// The data object becomes a BuddyInfo that doBuddyAdded saves; other codes end
				// with the dialog closed and nothing stored.
				BuddyInfo bi = BuddyInfo.createFromServerJson(response
						.optJSONObject("data"));
				doBuddyAdded(bi);
			}

		}
	};

	@Override
	public boolean handleDecodeFailed(Bitmap origPic, long previewTime) {
		MyDebug.invoked();
		// The undecoded frame is still shown as a thumbnail before one more frame is requested;
		// after surfaceDestroyed cameraManager is null and the loop stops.
		iv_thum.setImageBitmap(origPic);
		if (cameraManager != null) {
			cameraManager.requestPreviewFrame(decodeThread.getHandler());
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// callback from remote
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private void doCardApplied(CardBaseInfo cardInfo) {
		// Only a card the server reports as ASSIGNED is kept; any other status is logged and the
		// activity stays open.
		if (cardInfo.getCardStatus() != CardStatus.ASSIGNED) {
			MyDebug.e("onCardApplied failed: " + cardInfo.toJSONObj().toString());
		} else {
			CertiManager cm = CertiManager.getInstance(getApplication());
			// Deleting by UUID before inserting replaces a card that is already stored, for
			// example one scanned twice, instead of adding a second entry.
			cm.deleteCardInfoByUUID(cardInfo.getUUID());
			cm.dbInsertCardBaseInfo(cardInfo);
			// Receivers get the card URI and remote_res set to true, and then the scanner closes.
			Intent i = new Intent("wsd.card.BC_CARD_STATUS_APPLIED");
			i.putExtra("card_uri", cardInfo.getUriStr());
			i.putExtra("remote_res", true);
			this.sendBroadcast(i);
			finish();
		}
	}

	private void doBuddyAdded(BuddyInfo buddyInfo) {
		CardUserInfo cui = AuthManager.getInstance(this)
				.getLoginUser(CardUserInfo.class);
		// The buddy is filed under the signed-in user's UID, the same key getBuddyInfo uses in
		// handleDecodeOK, so a repeat scan finds it.
		BuddyManager.getInstance(this)
				.addBuddy(cui.getUID(), buddyInfo);
		Intent i = new Intent("wsd.card.BC_BUDDY_ADDED");
		// The broadcast carries the buddy as a JSON string, the same form ActivityUserInfo parses
		// from its extra.
		i.putExtra("user_info", JSON.toJSONString(buddyInfo));
		this.sendBroadcast(i);

		finish();
	}

	private void onUserInfoLoaded(CardUserInfo userInfo) {
		// Builds a list dialog of three fixed entries and shows it; picking an entry looks up the
		// chosen item by its position.
		final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
				this);
		adapter.add(new MaterialSimpleListItem.Builder(this)
				.content("username@mail.example").backgroundColor(Color.WHITE)
				.build());
		adapter.add(new MaterialSimpleListItem.Builder(this)
				.content("user02@mail.example").backgroundColor(Color.WHITE)
				.build());
		adapter.add(new MaterialSimpleListItem.Builder(this)
				.content("R.string.add_account").iconPaddingDp(8).build());
		new MaterialDialog.Builder(this).title("R.string.set_backup")
				.adapter(adapter, new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog,
							View itemView, int which, CharSequence text) {
						MaterialSimpleListItem item = adapter.getItem(which);
					}
				}).show();
	}
}
