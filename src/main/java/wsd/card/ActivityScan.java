/*
 * Scans codes with the camera and acts on the text they encode. A card URI makes a signed-in,
 * non-guest user apply for that card. A user URI either opens the info of an existing buddy or
 * asks the server to add the buddy. Anything else is reported and scanning resumes. Each server
 * call shows a progress dialog held in mProgressDialog, which the matching listener dismisses; on
 * success the result is stored locally, broadcast within the app, and the screen closes.
 */
package wsd.card;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardStatus;
import wsd.card.engine.CertiManager;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.ToastManager;
import wsd.card.util.UriUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.funny.card.R;

public class ActivityScan extends ActivityBase implements ZXingScannerView.ResultHandler {

    ZXingScannerView mScannerView;
    MaterialDialog mProgressDialog;

    /**
     * Held only while a buddy-add request is pending; both shared listeners clear it.
     */
    private MultipartRequest mRemoteRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);


        mScannerView = (ZXingScannerView) ViewFinder.findViewById(this, R.id.zxing_view);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume opens it again.
        mScannerView.stopCamera();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again before each camera start so decoded results reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }


    @Override
    public void handleResult(Result rawResult) {
        Log.e("---", rawResult.getText());
        Log.e("---", rawResult.getBarcodeFormat().toString());

        //	判断是否是助名片的URI
        String uriString = rawResult.getText();
        MyDebug.i("handleDecodeOK:" + uriString);
        // Card URIs are checked before user URIs, so a string that passes both checks is handled
        // as a card.
        if (UriUtil.checkIfCardURI(uriString)) {
            CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);
            if (null != cui && !cui.isGuest()) {
                String cardType = UriUtil.parseCardType(uriString);
                // If no card type can be parsed, nothing happens: no request is sent, no message
                // is shown and the preview is not resumed.
                if (!TextUtils.isEmpty(cardType)) {
                    requestCardApply(cardType, uriString);
                }
            } else {
                ToastManager.getInstance(getApplication()).show(R.string.hint_cann_apply_without_login);
            }
        } else if (UriUtil.isUserURI(uriString)) {
            //	用户登录后，邀请别人的信息
            CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);
            if (null != cui && !cui.isGuest()) {
                String buddy_id = UriUtil.parseUserID(uriString);
                // A buddy already stored for this user skips the server, and that buddy's info
                // screen opens instead.
                BuddyInfo bi = BuddyManager.getInstance(getApplication()).getBuddyInfo(cui.getUID(), buddy_id);
                if (null != bi) {
                    ToastManager.getInstance(getApplication()).show(R.string.hint_already_buddy);

                    Intent i = new Intent(this, ActivityUserInfo.class);
                    i.putExtra(ActivityUserInfo.CARD_USER_INFO, JSON.toJSONString(bi));
                    startActivity(i);
                } else {
                    requestBuddyAdd(uriString);
                }
            } else {
                ToastManager.getInstance(getApplication()).show(R.string.hint_cann_buddy_without_login);
            }
        } else {
            //	报错并重新扫描
            String toastMsg = getString(R.string.msg_invalide_card_uri, uriString);
            ToastManager.getInstance(this).show(toastMsg);
            // Only this branch calls resumeCameraPreview; in the other branches scanning does not
            // continue from here.
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Sends card_uuid parsed from the URI along with the current user's id; the caller has already
     * checked that a non-guest user is signed in.
     */
    private void requestCardApply(String cardType, String cardURI) {
        Map<String, String> paras = new HashMap<String, String>();
        String card_uuid = UriUtil.parseCardUUID(cardURI);
        CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);
        paras.put("card_uuid", card_uuid);
        paras.put("user_id", cui.getUID());

        MultipartRequest req = new MultipartRequest(
                ServerConst.getAPIUrl("card_apply"),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Prefixing an empty string turns a null message into the text null rather
                        // than passing null to the toast.
                        mProgressDialog.dismiss();
                        ToastManager.getInstance(getApplication()).show("" + error.getLocalizedMessage());
                    }
                },
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressDialog.dismiss();
                        // A code other than SERVER_OK only closes the dialog; the screen stays
                        // open and no message is shown.
                        if (ServerConst.SERVER_OK == response.optInt("code")) {
                            CardBaseInfo baseCardInfo = CardBaseInfo.createFromJSONStr(response.optString("data"));
                            doCardApplied(baseCardInfo);
                        }
                    }
                }
                , paras, null);


        // The dialog is shown after the request is built but before it is queued, so it exists
        // before any callback dismisses it.
        mProgressDialog = new MaterialDialog.Builder(this)
                .title("Title")
                .content("Wait ...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        VolleyInstance.getInstance(getApplication()).getQueue().add(req);
    }


    /**
     * Unlike requestCardApply, this uses the shared mListenerData and mListenerError and keeps the
     * request in mRemoteRequest.
     */
    private void requestBuddyAdd(String buddyURI) {
        CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);

        Map<String, String> paras = new HashMap<String, String>();
        paras.put("user_id", cui.getUID());
        paras.put("friend_id", UriUtil.parseUserID(buddyURI));
        mRemoteRequest = new MultipartRequest(ServerConst.getAPIUrl("buddy_add"), mListenerError, mListenerData, paras, null);
        mProgressDialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_title_waiting)
                .content(R.string.dialog_msg_waiting)
                .progress(true, 0)
                .autoDismiss(false)
                .progressIndeterminateStyle(true)
                .show();
        // 添加到队列
        VolleyInstance.getInstance(this).getQueue().add(mRemoteRequest);
    }

    Response.Listener<JSONObject> mListenerData = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            MyDebug.i("response:" + response);
            mRemoteRequest = null;
            mProgressDialog.dismiss();
            // Nulled after dismissal; each request builds a new dialog.
            mProgressDialog = null;
            // A code other than SERVER_OK leaves the screen open with no message.
            if (response.optInt("code") == ServerConst.SERVER_OK) {
                BuddyInfo bi = BuddyInfo.createFromServerJson(response.optJSONObject("data"));
                doBuddyAdded(bi);
            }
        }
    };


    Response.ErrorListener mListenerError = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only logs the error; unlike the card-apply error path, the user sees no message.
            MyDebug.e("error:" + error);
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mRemoteRequest = null;
        }
    };

    private void doCardApplied(CardBaseInfo cardInfo) {
        //	删除所有与此Card有关的信息并重新写入
        if (cardInfo.getCardStatus() != CardStatus.ASSIGNED) {
            MyDebug.e("onCardApplied failed: " + cardInfo.toJSONObj().toString());
        } else {
            CertiManager cm = CertiManager.getInstance(getApplication());
            // Local data for this UUID is removed before the server's copy is inserted, so the old
            // and new versions are not both kept.
            cm.deleteCardInfoByUUID(cardInfo.getUUID());
            cm.dbInsertCardBaseInfo(cardInfo);

            //	发送广播并通知所有用户名片被申请成功
            Intent i = new Intent("wsd.card.BC_CARD_STATUS_APPLIED");
            i.setPackage(getPackageName());
            // The broadcast stays within this package and carries the card's URI string.
            i.putExtra("card_uri", cardInfo.getUriStr());
            i.putExtra("remote_res", true);
            sendBroadcast(i);

            finish();
        }
    }


    private void doBuddyAdded(BuddyInfo buddyInfo) {
        //	1 保存数据并刷新
        CardUserInfo cui = AuthManager.getInstance(this).getLoginUser(CardUserInfo.class);
        // Stored under the signed-in user's id, the same key handleResult uses when it looks up
        // existing buddies.
        BuddyManager.getInstance(this).addBuddy(cui.getUID(), buddyInfo);
        //	2 通知所有人
        Intent i = new Intent("wsd.card.BC_BUDDY_ADDED");
        i.setPackage(getPackageName());
        i.putExtra("user_info", JSON.toJSONString(buddyInfo));
        sendBroadcast(i);

        finish();
    }

}
