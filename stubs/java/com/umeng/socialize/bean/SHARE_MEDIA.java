// A stand-in for the Umeng social SDK's SHARE_MEDIA, written for this app's calls: the platforms
// it signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QQ, QZONE, WEIXIN
}
