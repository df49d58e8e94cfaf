/*
 * Runs background loads for the card app, each started by an intent whose act_type extra picks one
 * of five actions. Card info and resource files are fetched with FileDownloader into per-card
 * local directories, and mDownloadURL, keyed by remote URL, keeps a second request for the same
 * URL from starting while one is in flight. Sent-card, held-card and buddy lists are posted to the
 * server through the shared Volley queue, and the replies are stored locally. Each finished load
 * is announced by a broadcast whose remote_res extra is true on a reply or a completed download
 * and false on failure.
 */
package wsd.card;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CertiManager;
import wsd.card.engine.ResourceManager;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.card.util.UriUtil;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.uti.MyDebug;

public class RemoteInfoLoader extends Service {
    /**
     * Values of the act_type extra; a missing or unknown act_type matches no branch in
     * processStartIntent and the intent is ignored.
     */
    public static final String ACT_LOAD_CARDINFO = "wsd.card.ACT_LOAD_CARDINFO";
    public static final String ACT_LOAD_RES = "wsd.card.ACT_LOAD_RES";
    public static final String ACT_LOAD_BUDDYS = "wsd.card.ACT_LOAD_BUDDYS";
    public static final String ACT_LOAD_SENDCARD_LIST = "wsd.card.ACT_LOAD_SENDCARD_LIST";
    public static final String ACT_LOAD_HOLDCARD_LIST = "wsd.card.ACT_LOAD_HOLDCARD_LIST";

    /**
     * Extra keys read from the start intent: card_uri only by ACT_LOAD_CARDINFO, res_uri only by
     * ACT_LOAD_RES, user_id by the three list actions.
     */
    public static final String PARA_ACT_TYPE = "act_type";
    public static final String PARA_CARD_URI = "card_uri";
    public static final String PARA_RES_URI = "res_uri";
    public static final String PARA_USER_ID = "user_id";

    /**
     * Maps remote URLs with a download in flight to the local URI that asked for them; an entry is
     * added before start() and removed in the handler's error and completed callbacks, after which
     * a new request for that URL can start.
     */
    Map<String, String> mDownloadURL = new HashMap<>();   // remote url <--> uri
    /**
     * One listener serves every download and tells tasks apart by their tag, which holds the
     * requesting URI.
     */
    DownloadHandler mDownloadHandler = new DownloadHandler();
    public RemoteInfoLoader() {
    }
    /****************************************** Life Cycle ********************************************/
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        processStartIntent(intent);
        // Not sticky: if the process is killed, the service is not recreated to replay this
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Older platform entry point; the default onStartCommand calls onStart, so the intent is
     * processed once, in onStartCommand, not here.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private void processStartIntent(Intent intent) {
        // Only act_type decides the branch; each branch then reads just the extra it needs.
        String actType = intent.getStringExtra(PARA_ACT_TYPE);
        MyDebug.i("processStartIntent:" + actType);

        if (TextUtils.equals(ACT_LOAD_SENDCARD_LIST, actType)) {
            String userID = intent.getStringExtra(PARA_USER_ID);
            getSendCardList(userID);
        }
        else if (TextUtils.equals(ACT_LOAD_HOLDCARD_LIST, actType)) {
            String userID = intent.getStringExtra(PARA_USER_ID);
            getHoldCardList(userID);
        }
        else if (TextUtils.equals(ACT_LOAD_BUDDYS, actType)) {
            String userID = intent.getStringExtra(PARA_USER_ID);
            getBuddyList(userID);
        }
        else if (TextUtils.equals(ACT_LOAD_RES, actType)) {
            String resURI = intent.getStringExtra(PARA_RES_URI);
            MyDebug.i("processStartIntent:" + resURI);
            // All three values come from the same resource URI: the file name to save as, the
            // server URL to fetch, and the card UUID whose resource directory receives the file.
            String localName = UriUtil.parsePicName(resURI);
            String remoteURI = UriUtil.getRemoteResURLFromURI(resURI);
            String cardUUID = UriUtil.parsePicCardUUID(resURI);
            String localResDir = CertiManager.getCardResDir(cardUUID);
            MyDebug.i("processStartIntent remoteURI:"+remoteURI);
            MyDebug.i("processStartIntent cardUUID:"+cardUUID);
            MyDebug.i("processStartIntent localName:"+localName);
            MyDebug.i("processStartIntent localResDir:"+localResDir);
            // Rejects a UUID or file name that would leave the card directory, such as '..' or
            // 'a/b', before anything is written.
            if (!isSinglePathSegment(cardUUID) || !isSinglePathSegment(localName)) {
                MyDebug.d("Invalid resource uri:" + resURI);
                return;
            }
            // Same URL already queued: no new download starts and no broadcast is sent for this
            // request; the first download's broadcast is the only one.
            if (mDownloadURL.containsKey(remoteURI)) {
                MyDebug.d("Already downloading:" + remoteURI);
            }
            else {
                mDownloadURL.put(remoteURI, resURI);
                // Directory and file name are joined with no separator added, so the directory
                // string must end with one; the tag carries the resource URI back to
                // DownloadHandler.
                FileDownloader.getImpl().create(remoteURI)
                        .setPath(localResDir + localName)
                        .setTag(resURI)
                        .setListener(mDownloadHandler)
                        .start();
            }
        }else if (TextUtils.equals(ACT_LOAD_CARDINFO, actType)) {
            String cardURI = intent.getStringExtra(PARA_CARD_URI);
            MyDebug.i("processStartIntent cardURI:" + cardURI);
            // Card info is saved under the card's info directory as info.json.
            String cardUUID = UriUtil.parseCardUUID(cardURI);
            String localDir = CertiManager.getCardInfoDir(cardUUID);
            String remoteURI = UriUtil.getRemoteCardInfoUrlFromURI(cardURI);
            MyDebug.i("processStartIntent cardUUID:" + cardUUID);
            MyDebug.i("processStartIntent localDir:" + localDir);
            MyDebug.i("processStartIntent remoteURI:" + remoteURI);
            // Only the UUID needs checking here because the file name is fixed.
            if (!isSinglePathSegment(cardUUID)) {
                MyDebug.d("Invalid card uri:" + cardURI);
                return;
            }
            if (mDownloadURL.containsKey(remoteURI)) {
                MyDebug.d("Already downloading:" + remoteURI);
            }
            else {
                mDownloadURL.put(remoteURI, cardURI);
                // Tagged with the card URI so DownloadHandler reports the result as
                // BC_CARDINFO_LOADED.
                FileDownloader.getImpl().create(remoteURI)
                        .setPath(localDir + "info.json")
                        .setTag(cardURI)
                        .setListener(mDownloadHandler)
                        .start();
            }
        }
    }

    /**
     * True when the name can be used as one path component: not '.' or '..' and free of '/' and
     * the platform separator. Example: 'pic.png' passes, '../x' fails on '/'. A null name returns
     * true.
     */
    private static boolean isSinglePathSegment(String name) {
        if (name == null) {
            return true;
        }
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null means no client can bind.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns download outcomes into broadcasts. error and completed both free the URL in
     * mDownloadURL and choose the broadcast from the URI kind in the tag: card URIs give
     * BC_CARDINFO_LOADED, resource URIs BC_CARDRES_LOADED, anything else no broadcast.
     */
    class DownloadHandler extends FileDownloadSampleListener {
        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            MyDebug.invoked();
            // Freed first, so a later request for the same URL is accepted even though this one
            // failed.
            mDownloadURL.remove(task.getUrl());
            String uri = (String) task.getTag();
            Intent i = null;
            if (UriUtil.checkIfCardURI(uri)) {
                i = new Intent("wsd.card.BC_CARDINFO_LOADED");
                i.putExtra("card_uri", uri);
            }
            else if (UriUtil.checkIfResUri(uri)) {
                i = new Intent("wsd.card.BC_CARDRES_LOADED");
                i.putExtra("res_uri", uri);
            }
            if (i != null) {
                // false tells receivers the file was not fetched.
                i.putExtra("remote_res", false);
                sendBroadcast(i);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            MyDebug.invoked();
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            super.completed(task);
            MyDebug.invoked();
            mDownloadURL.remove(task.getUrl());
            String uri = (String) task.getTag();
            Intent i = null;
            if (UriUtil.checkIfCardURI(uri)) {
                i = new Intent("wsd.card.BC_CARDINFO_LOADED");
                i.putExtra("card_uri", uri);
            }
            else if (UriUtil.checkIfResUri(uri)) {
                i = new Intent("wsd.card.BC_CARDRES_LOADED");
                i.putExtra("res_uri", uri);
                // Picture resources are also recorded in the picture database by splitting the
                // saved path at its last separator: '/data/res/c1/pic.jpg' gives folder
                // '/data/res/c1' and name 'pic.jpg'.
                if (UriUtil.checkIfPicUri(uri)) {
                    String filePath = task.getPath();
                    String fPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
                    String fName = filePath.substring(filePath.lastIndexOf(File.separator) + File.separator.length());
                    ResourceManager.getInstance(getApplication()).insertNewPicDBRecord(uri, fPath, fName);
                }
            }
            if (i != null) {
                // true tells receivers the file is now on disk at its local path.
                i.putExtra("remote_res", true);
                sendBroadcast(i);
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            super.warn(task);
            MyDebug.invoked();
        }
    }

    /****************************************** Server Service ****************************************/
    Response.ErrorListener mListenerErrorCardSendList = new Response.ErrorListener() {
        // A failed request sends the refresh broadcast with remote_res false and leaves the local
        // card table unchanged.
        @Override
        public void onErrorResponse(VolleyError error) {
            Intent i = new Intent("wsd.card.BC_CARDLIST_CREATED_REFRESH");
            i.putExtra("remote_res", false);
            sendBroadcast(i);
        }
    };
    Response.Listener<JSONObject> mListenerDataCardSendList = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            List<CardBaseInfo> res = null;
            // optInt gives 0 when code is absent. For any code other than SERVER_OK res stays
            // null, the refresh task then skips the database, and the broadcast still goes out
            // with remote_res true.
            if (response.optInt("code") == ServerConst.SERVER_OK) {
                JSONArray jArray = response.optJSONArray("data");
                res = new ArrayList<>(jArray.length());
                for (int i=0; i<jArray.length(); i++) {
                    CardBaseInfo ci = null;
                    try {
                        // An entry that fails to parse or yields null is skipped, so the rest of
                        // the list is still stored.
                        ci = CardBaseInfo.createFromJSONObj(jArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ci != null) {
                        res.add(ci);
                    }
                }
            }
            // Database work runs off the main thread; the action passed in is the broadcast sent
            // when it finishes.
            TaskRefrshLocalCardDB rlc = new TaskRefrshLocalCardDB("wsd.card.BC_CARDLIST_CREATED_REFRESH");
            rlc.execute(res);
        }
    };

    /**
     * Writes the server's card list into the local card table on a background thread, then sends
     * the given broadcast from onPostExecute on the main thread.
     */
    class TaskRefrshLocalCardDB extends AsyncTask<List<CardBaseInfo>, Integer, Integer> {
        String mBroadCast;
        public TaskRefrshLocalCardDB(String broadCast) {
            this.mBroadCast = broadCast;
        }
        @Override
        protected Integer doInBackground(List<CardBaseInfo>... params) {
            List<CardBaseInfo> cbiLisrt = params[0];
            if (cbiLisrt == null || cbiLisrt.size() < 0) {
                return 0;
            }
            else {
                int insertCount = 0;
                CertiManager cm = CertiManager.getInstance(getApplication());
                for (CardBaseInfo cbi : cbiLisrt) {
                    // Removing by UUID before inserting makes each row a replacement, so loading
                    // the same list twice does not duplicate cards.
                    cm.dbRemoveCardInfoByUUID(cbi.getUUID());
                    cm.dbInsertCardBaseInfo(cbi);
                }
                return insertCount;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Intent i = new Intent(mBroadCast);
            // Sent whether or not any rows were written.
            i.putExtra("remote_res", true);
            sendBroadcast(i);
        }
    }

    /**
     * Sent and held lists share the card_list endpoint; only the parameter name, creator_id here
     * and holder_id for held cards, selects which list the server returns.
     */
    private void getSendCardList(String creator_id) {
        Map<String, String> mapPara = new HashMap<>();
        mapPara.put("creator_id", creator_id);

        MultipartRequest req = new MultipartRequest(
                ServerConst.getAPIUrl("card_list"),
                mListenerErrorCardSendList,
                mListenerDataCardSendList, mapPara, null);
        // The reply comes back on mListenerDataCardSendList or mListenerErrorCardSendList.
        VolleyInstance.getInstance(this).getQueue().add(req);
    }

    Response.ErrorListener mListenerErrorCardHoldList = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Same failure handling as the sent list, under the held-list action.
            Intent i = new Intent("wsd.card.BC_CARDLIST_HOLDED_REFRESH");
            i.putExtra("remote_res", false);
            sendBroadcast(i);
        }
    };
    Response.Listener<JSONObject> mListenerDataCardHoldList = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            List<CardBaseInfo> res = null;
            if (response.optInt("code") == ServerConst.SERVER_OK) {
                JSONArray jArray = response.optJSONArray("data");
                res = new ArrayList<>(jArray.length());
                for (int i=0; i<jArray.length(); i++) {
                    CardBaseInfo ci = null;
                    try {
                        ci = CardBaseInfo.createFromJSONObj(jArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ci != null) {
                        res.add(ci);
                    }
                }
            }
            // Same parsing as the sent list; only the broadcast action differs.
            TaskRefrshLocalCardDB rlc = new TaskRefrshLocalCardDB("wsd.card.BC_CARDLIST_HOLDED_REFRESH");
            rlc.execute(res);
        }
    };

    private void getHoldCardList(String holder_id) {
        Map<String, String> mapPara = new HashMap<>();
        mapPara.put("holder_id", holder_id);

        MultipartRequest req = new MultipartRequest(ServerConst.getAPIUrl("card_list"), mListenerErrorCardHoldList,
                mListenerDataCardHoldList, mapPara, null);
        VolleyInstance.getInstance(this).getQueue().add(req);
    }

    Response.ErrorListener mListenerErrorBuddyList = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Intent i = new Intent("wsd.card.BC_BUDDY_LIST_LOADED");
            i.putExtra("remote_res", false);
            sendBroadcast(i);
        }
    };
    Response.Listener<JSONObject> mListenerDataBuddyList = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response.optInt("code") == ServerConst.SERVER_OK) {
                JSONArray jArray = response.optJSONArray("data");
                // Buddies are stored under the logged-in user's UID from AuthManager, not the
                // user_id that was sent, and cleared first so the stored list matches the reply,
                // less entries that fail to parse.
                CardUserInfo cui = AuthManager.getInstance(getApplication()).getLoginUser(CardUserInfo.class);
                BuddyManager.getInstance(getApplication()).clearBuddy(cui.getUID());
                for (int i=0; i<jArray.length(); i++) {
                    try {
                        BuddyInfo bi = BuddyInfo.createFromServerJson(jArray.getJSONObject(i));
                        BuddyManager.getInstance(getApplication()).addBuddy(cui.getUID(), bi);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // As with the card lists, a reply with a non-OK code still broadcasts remote_res true,
            // with stored buddies left untouched.
            Intent i = new Intent("wsd.card.BC_BUDDY_LIST_LOADED");
            i.putExtra("remote_res", true);
            sendBroadcast(i);
        }
    };

    private void getBuddyList(String userID) {
        Map<String, String> mapPara = new HashMap<>();
        // The reply comes back on mListenerDataBuddyList or mListenerErrorBuddyList.
        mapPara.put("user_id", userID);

        MultipartRequest req = new MultipartRequest(
                ServerConst.getAPIUrl("buddy_list"),
                mListenerErrorBuddyList,
                mListenerDataBuddyList, mapPara, null);
        VolleyInstance.getInstance(this).getQueue().add(req);
    }
}
