/*
 * Holds the names of three Android platform permissions as string constants in a nested permission
 * class.
 */
package com.belbefen.music.playrv1;

public final class Manifest {
    public static final class permission {
         public static final java.lang.String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
         public static final java.lang.String INTERNET = "android.permission.INTERNET";
         public static final java.lang.String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
