/*
 * Stand-in for the part of the Android support library that this app calls (the library is not
 * served by Maven Central). It hands on to the framework's own permission calls.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
