// A stand-in for the Umeng social SDK's PlatformConfig, written for this app's calls: keeps the
// app keys given per platform; UMShareAPI signs in only with a configured platform.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String> sAppKeys = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);

    public static void setSinaWeibo(String appKey, String appSecret) {
        sAppKeys.put(SHARE_MEDIA.SINA, appKey);
    }

    public static void setQQZone(String appId, String appKey) {
        sAppKeys.put(SHARE_MEDIA.QQ, appId);
        sAppKeys.put(SHARE_MEDIA.QZONE, appId);
    }

    public static void setWeixin(String appId, String appSecret) {
        sAppKeys.put(SHARE_MEDIA.WEIXIN, appId);
    }

    static boolean isConfigured(SHARE_MEDIA platform) {
        return sAppKeys.containsKey(platform);
    }
}
