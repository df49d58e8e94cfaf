/*
 * Shows a user's profile from a BuddyInfo passed as a JSON string extra: name, portrait, an icon
 * for the account type, and a 2D code of the user's URI. The IS_FRIEND extra, true when absent,
 * hides the password and logout buttons; otherwise logout replaces the login with a guest user,
 * broadcasts it and closes the screen.
 */
package wsd.card;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.CardUserInfo;
import wsd.card.common.view.CircleNetworkImageView;
import wsd.card.network.VolleyInstance;
import wsd.card.util.BarcodeUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

public class ActivityUserInfo extends ActivityBase {
	/**
	 * Width and height in pixels of the generated code image.
	 */
	public static final int DEF_BARCODE_IMAGE_SIZE = 400;
	/**
	 * Extra key under which callers put the BuddyInfo JSON; ActivityScan2 uses it when it opens
	 * this screen.
	 */
	public static final String CARD_USER_INFO = "getStringExtra";
	public static final String IS_FRIEND = "is_friend";

	BuddyInfo mBuddyInfo;
	boolean mIsFriend;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_info);
		getActionBar().setElevation(0);

		String uiStr = getIntent().getStringExtra(CARD_USER_INFO);
		mBuddyInfo = JSON.parseObject(uiStr, BuddyInfo.class);
		// Defaults to true, so callers that set no IS_FRIEND, such as ActivityScan2, get the
		// friend view.
		mIsFriend = getIntent().getBooleanExtra(IS_FRIEND, true);

		ViewFinder.findViewById(this, R.id.bt_logout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logging out stores a fresh guest user rather than clearing the login,
						// then notifies listeners with the wsd.card.logout broadcast.
						AuthManager.getInstance(getApplication())
								.resetLoginUser(CardUserInfo.createGuestUser());
						Intent i = new Intent("wsd.card.logout");
						sendBroadcast(i);
						finish();
					}
				});

		fillFrame();
	}

	private void fillFrame() {
		// If the extra was absent or parsed to null, the layout is left as inflated.
		if (mBuddyInfo != null) {
			TextView tv = (TextView) findViewById(R.id.tv_id);
			tv.setText(mBuddyInfo.mName);

			CircleNetworkImageView civ = (CircleNetworkImageView) findViewById(R.id.iv_portrait);
			civ.setImageUrl(mBuddyInfo.mPortraitURL, VolleyInstance
					.getInstance(this).getImageLoader());

			ImageView iv_user_type = (ImageView) ViewFinder.findViewById(this,
					R.id.iv_user_type);
			switch (mBuddyInfo.mUserType) {
			case U_WEIBO: {
				iv_user_type.setImageResource(R.drawable.socialize_sina_on);
				break;
			}
			case U_WEIXIN: {
				iv_user_type.setImageResource(R.drawable.socialize_wechat);
				break;
			}
			case U_QQ: {
				iv_user_type.setImageResource(R.drawable.socialize_qq_on);
				break;
			}
			// Any other user type gets the icon_trans image.
			default: {
				iv_user_type.setImageResource(R.drawable.icon_trans);
			}
			}

			// for friend, no change password
			if (mIsFriend) {
				findViewById(R.id.bt_psw).setVisibility(View.GONE);
				findViewById(R.id.bt_logout).setVisibility(View.GONE);
			}

			// generate barcode
			ImageView iv_barcode = (ImageView) ViewFinder.findViewById(this,
					R.id.iv_barcode);
			// Encodes mUri into a square bitmap of DEF_BARCODE_IMAGE_SIZE, 400 x 400 pixels.
			Bitmap barcodeImage = BarcodeUtil.create2DCode(mBuddyInfo.mUri,
					DEF_BARCODE_IMAGE_SIZE, DEF_BARCODE_IMAGE_SIZE);
			iv_barcode.setImageBitmap(barcodeImage);
		}
	}
}
