/*
 * Shows a splash screen while card templates load, then opens ActivityMain and finishes. When
 * CardTemplateManager.S_FIRST_LOADED is already set it goes straight on; otherwise it starts
 * template loading and guest-user setup on background threads, asks RemoteInfoLoader for card
 * lists, and polls the flag every DELAY ms on the UI thread until it is set.
 */
package wsd.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardTemplateManager;
import wsd.card.pop.anim.AnimLoader;
import wsd.card.util.ThreadUtils;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

public class ActivityStart extends Activity implements View.OnClickListener {
	/**
	 * Poll interval in milliseconds; with 2000, templates that are ready at 3 s lead to the switch
	 * at the 4 s check.
	 */
	private static final long DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before the content view is set, which happens later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (CardTemplateManager.S_FIRST_LOADED) {
			gotoNextActivityAndFinish();
		} else {
			setContentView(R.layout.activity_start);
			reloadCardTemplate();
			resetDemoUserIfNeeded();
			syncRemoteInfo();
			ThreadUtils.postOnUiThreadDelayed(mNextRun, DELAY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
	}

	private void reloadCardTemplate() {
		Thread thd = new Thread() {
			@Override
			public void run() {
				// The flag is tested again inside the thread, since it may have changed after
				// onCreate tested it.
				if (!CardTemplateManager.S_FIRST_LOADED) {
					CardTemplateManager.getInstance(getApplication())
							.reloadTemplateList();
					AnimLoader.initMap(ActivityStart.this);
				}
			}
		};
		thd.start();
	}

	private void resetDemoUserIfNeeded() {
		Thread thd = new Thread() {
			@Override
			public void run() {
				CardUserInfo cui = AuthManager.getInstance(
						getApplication()).getLoginUser(CardUserInfo.class);
				// A guest user is stored only when nobody is logged in, so an existing login is
				// left as it is.
				if (cui == null) {
					cui = CardUserInfo.createGuestUser();
					AuthManager.getInstance(getApplication()).resetLoginUser(
							cui);
				}
			}
		};
		thd.start();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// operations
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private void syncRemoteInfo() {
		CardUserInfo cui = AuthManager.getInstance(getApplication())
				.getLoginUser(CardUserInfo.class);
		// Guests and a missing login skip the list loading entirely.
		if (cui != null && !cui.isGuest()) {
			// send-card list
			Intent intentCardList = new Intent(getApplication(),
					RemoteInfoLoader.class);
			intentCardList.putExtra("user_id", cui.getUID());
			intentCardList.putExtra("act_type",
					"wsd.card.ACT_LOAD_SENDCARD_LIST");
			startService(intentCardList);

			// hold-card list
			intentCardList.putExtra("act_type",
					"wsd.card.ACT_LOAD_HOLDCARD_LIST");
			startService(intentCardList);
		}

	}

	Runnable mNextRun = new Runnable() {

		@Override
		public void run() {
			if (isFinishing()) { // the user left the splash: no main screen, no more checks
				return;
			}
			if (CardTemplateManager.S_FIRST_LOADED) {
				gotoNextActivityAndFinish();
			} else {
				// Templates are not loaded yet, so the runnable reposts itself and checks again
				// after another DELAY ms.
				ThreadUtils.postOnUiThreadDelayed(mNextRun, DELAY);
			}
		}
	};

	private void gotoNextActivityAndFinish() {
		Intent i = new Intent(ActivityStart.this, ActivityMain.class);
		startActivity(i);
		finish();
	}
}
