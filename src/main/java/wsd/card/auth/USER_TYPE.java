package wsd.card.auth;

/**
 * Enum names are stored in the database and read with valueOf, so renaming a constant breaks
 * reading existing rows.
 */
public enum USER_TYPE {
    U_QQ,           /* QQ登录*/
    U_WEIXIN,       /* WEIXIN登录*/
    U_WEIBO,        /* 新浪登录或者其他新浪账号体系登录*/
    U_GNIUS         /* 内部用户名密码登录*/
}
