// A stand-in for the Umeng social SDK's UMShareAPI, written for this app's calls: a sign-in with no
// network that answers with a local account per platform (stable per install), delivered on the
// main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI(context);
        }
        return sInstance;
    }

    /**
     * Unlike Umeng, which hands sign-in to the platform's app or web page, this ignores the
     * activity and answers with local account data, or with onError when PlatformConfig holds no
     * key for the platform.
     */
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        if (PlatformConfig.isConfigured(platform)) {
            String openId = openId(platform);
            data.put("openid", openId);
            data.put("uid", openId);
            data.put("access_token", "token_" + openId);
        }
        answer(platform, ACTION_AUTHORIZE, data, listener);
    }

    /**
     * The profile is invented locally, with empty image URLs and a fixed gender, not fetched from
     * the platform.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        if (PlatformConfig.isConfigured(platform)) {
            String openId = openId(platform);
            String name = platformName(platform) + " user " + openId.substring(openId.length() - 6);
            data.put("openid", openId);
            data.put("uid", openId);
            data.put("access_token", "token_" + openId);
            if (platform == SHARE_MEDIA.WEIXIN) {
                data.put("nickname", name);
                data.put("headimgurl", "");
                data.put("sex", "1");
            } else {
                data.put("screen_name", name);
                data.put("profile_image_url", "");
                data.put("gender", "男");
            }
        }
        answer(platform, ACTION_GET_PROFILE, data, listener);
    }

    /** Nothing returns through an activity result here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final Map<String, String> data,
            final UMAuthListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data.isEmpty()) {
                    listener.onError(platform, action, new IllegalStateException("platform not configured: " + platform));
                } else {
                    listener.onComplete(platform, action, data);
                }
            }
        });
    }

    /** The local account's id: the platform's name and a key made once per install. */
    private String openId(SHARE_MEDIA platform) {
        SharedPreferences sp = mContext.getSharedPreferences("umeng_socialize_local", Context.MODE_PRIVATE);
        String key = sp.getString("install_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("install_key", key).commit();
        }
        return platformName(platform).toLowerCase() + "_" + key;
    }

    /** QQ and Qzone sign in with the same QQ account. */
    private static String platformName(SHARE_MEDIA platform) {
        switch (platform) {
            case SINA:
                return "Weibo";
            case WEIXIN:
                return "WeChat";
            default:
                return "QQ";
        }
    }
}
