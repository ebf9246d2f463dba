/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package android.ullucus.com.appandroidlib;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.example.game.permission.C2D_MESSAGE";
    }
}
