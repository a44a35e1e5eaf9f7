/*
 * Stand-in for the part of the Android support library that this app calls (the library is not
 * served by Maven Central). It hands on to the framework's own permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
