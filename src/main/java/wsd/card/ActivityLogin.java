/*
 * Signs a user in through a third-party platform and then through the app's own server. A click on
 * one of three platform frames starts OAuth through UMShareAPI. On success the same API fetches
 * the platform profile, which becomes a CardUserInfo and is posted to the user_login endpoint
 * together with the push registration ID. The server reply either stores the user in AuthManager,
 * broadcasts the login and starts card and buddy loading, or shows an error. One progress dialog
 * stays on screen across all three stages, and whichever callback ends the chain closes it.
 */
package wsd.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import wsd.card.auth.CardUserInfo;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.ToastManager;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

public class ActivityLogin extends ActivityBase {
    /**
     * Created on first use by showProgressDialog and then reused, so each later stage only swaps
     * its text.
     */
    private MaterialDialog mProgressDialog;

    /**
     * 第三方登录
     */
    private UMShareAPI mShareApi;
    /**
     * Profile built from the platform data in mUserInfoListener; it is passed straight on to
     * doRemoteLogin.
     */
    private CardUserInfo mUserCreatedFromThird;
    /**
     * Set when the login request is queued and cleared by both Volley listeners, so it is non-null
     * only while a server login is pending.
     */
    private MultipartRequest mRemoteRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Obtained before any click listener can fire, since doThirdLogin and onActivityResult
        // both use it.
        mShareApi = UMShareAPI.get(this);

        ViewFinder.findViewById(this, R.id.frame_login_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doThirdLogin(SHARE_MEDIA.SINA);
            }
        });

        ViewFinder.findViewById(this, R.id.frame_login_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doThirdLogin(SHARE_MEDIA.QZONE);
            }
        });

        ViewFinder.findViewById(this, R.id.frame_login_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doThirdLogin(SHARE_MEDIA.WEIXIN);
            }
        });

    }


    /**
     * First stage of login. The dialog opened here stays up on success so it also covers the
     * profile fetch and the server call; only the error and cancel callbacks close it here.
     */
    public void doThirdLogin(SHARE_MEDIA platform) {
        showProgressDialog(getString(R.string.dialog_msg_login_third));
        mShareApi.doOauthVerify(this, platform, new UMAuthListener() {
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Authorize fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Toast.makeText(getApplicationContext(), "Authorize succeed", Toast.LENGTH_SHORT).show();
                MyDebug.i("doOauthVerify:" + data);
                // Second stage: asks the same platform for the user's profile, and
                // mUserInfoListener continues the chain.
                mShareApi.getPlatformInfo(ActivityLogin.this, platform, mUserInfoListener);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Authorize cancel", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the platform's authorization screen to UMShareAPI so the listener
        // given to doOauthVerify can be called.
        mShareApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the platform profile. Its success path does not close the dialog and leaves that to
     * the server listeners.
     */
    private UMAuthListener mUserInfoListener = new UMAuthListener() {

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            closeProgressDialog();
            Toast.makeText(getApplicationContext(), "get fail", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            MyDebug.i("onComplete:" + data);
            // Each platform returns its profile map in its own shape, so a matching factory
            // converts it; QQ and QZONE share one factory.
            switch (platform) {
                case SINA:
                    mUserCreatedFromThird = CardUserInfo.createFromWeibo(data);
                    break;
                case WEIXIN:
                    mUserCreatedFromThird = CardUserInfo.createFromWeixin(data);
                    break;
                case QQ:
                case QZONE:
                    mUserCreatedFromThird = CardUserInfo.createFromQQ(data);
                    break;
                default:
                    mUserCreatedFromThird = null;
                    break;
            }
            doRemoteLogin(mUserCreatedFromThird);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            closeProgressDialog();
            Toast.makeText(getApplicationContext(), "get cancel", Toast.LENGTH_SHORT).show();
        }

    };


    /**
     * On first use, builds and shows the dialog with autoDismiss off. Later calls only replace the
     * message and show the dialog again if it was hidden. For example, a new login attempt after a
     * cancel reuses the same dialog with the new text.
     */
    private void showProgressDialog(String msg) {
        if (null == mProgressDialog) {
            mProgressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_title_waiting)
                    .content(msg)
                    .progress(true, 0)
                    .autoDismiss(false)
                    .progressIndeterminateStyle(true)
                    .show();
        }

        // Runs on every call, including the first, where it sets the same text again.
        mProgressDialog.setContent(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void closeProgressDialog() {
        // Does nothing when no dialog exists yet or it is already hidden.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    Response.ErrorListener mListenerError = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            closeProgressDialog();
            // Clearing the reference marks that no login is pending; the user stays on this screen
            // and can try again.
            mRemoteRequest = null;
            ToastManager.getInstance(getApplication()).show(error.getLocalizedMessage());
        }
    };

    Response.Listener<JSONObject> mListenerData = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            mRemoteRequest = null;
            closeProgressDialog();
            // A missing code field reads as 0 through optInt; any result other than SERVER_OK only
            // shows the login error message.
            if (response.optInt("code") == ServerConst.SERVER_OK) {
                CardUserInfo cui = CardUserInfo.createCardUserFromServerJson(response.optJSONObject("data"));
                // Stores the new user as the current login before the broadcast, so receivers that
                // query AuthManager already see it.
                AuthManager.getInstance(getApplication()).resetLoginUser(cui);

                Intent intentLogin = new Intent("wsd.card.login");
                // setPackage limits the broadcast to receivers in this app; the user travels as
                // fastjson text under user_info.
                intentLogin.setPackage(getPackageName());
                intentLogin.putExtra("user_info", JSON.toJSONString(cui));
                sendBroadcast(intentLogin);

                //	开始加载自己的名片信息
                Intent intentCardList = new Intent(getApplication(), RemoteInfoLoader.class);
                // One intent is reused for three service starts, and only act_type changes between
                // them. Each startService call takes the extras as they stand at that moment, so
                // the send list, the hold list and the buddy list are each requested once.
                intentCardList.putExtra("user_id", cui.getUID());
                intentCardList.putExtra("act_type", "wsd.card.ACT_LOAD_SENDCARD_LIST");
                startService(intentCardList);
                intentCardList.putExtra("act_type", "wsd.card.ACT_LOAD_HOLDCARD_LIST");
                startService(intentCardList);

                //	开始加载buddys的名片信息
                intentCardList.putExtra("act_type", "wsd.card.ACT_LOAD_BUDDYS");
                // Puts the same user_id that the intent already holds.
                intentCardList.putExtra("user_id", cui.getUID());
                startService(intentCardList);

                // The screen closes only after a successful login; on failure it stays open.
                finish();
            } else {
                ToastManager.getInstance(getApplication()).show(R.string.msg_login_error);
            }
        }
    };


    /**
     * Third stage: posts the third-party identity as multipart form fields, and the reply goes to
     * mListenerData or mListenerError.
     */
    private void doRemoteLogin(CardUserInfo userInfo) {
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("third_id", userInfo.getUID());
        paras.put("display_name", userInfo.mName);
        paras.put("portrait", userInfo.mPortraitURL);
        paras.put("user_type", userInfo.mUserType.toString());
        // 第三方推送对象
        paras.put("push_id", JPushInterface.getRegistrationID(getApplication()));
        mRemoteRequest = new MultipartRequest(ServerConst.getAPIUrl("user_login"), mListenerError, mListenerData, paras, null);
        // 添加到队列
        VolleyInstance.getInstance(this).getQueue().add(mRemoteRequest);
    }
}
