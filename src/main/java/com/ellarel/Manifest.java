package com.ellarel;

/**
 * The permission strings are built on the package name com.ellarel, so the two track
 * each other.
 */
public final class Manifest {
    public final static class permission {
        public static final java.lang.String C2D_MESSAGE = "com.ellarel.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "com.ellarel.permission.MAPS_RECEIVE";
    }
}
