package wsd.funny.card;

/**
 * 变量类
 */
public final class BuildConfig {

    public final static boolean DEBUG = true;//是否是Debug模式

}
