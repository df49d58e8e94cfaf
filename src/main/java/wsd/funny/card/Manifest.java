/*
 * Exposes one constant permission name, namespaced under this package's identifier.
 */
package wsd.funny.card;

/**
 * 权限类
 */
public final class Manifest {

    public final static class permission {
        public static final java.lang.String JPUSH_MESSAGE = "wsd.funny.card.permission.JPUSH_MESSAGE";
    }

}
