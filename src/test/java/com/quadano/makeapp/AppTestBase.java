package com.quadano.makeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.JsPromptResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone would and plays the page's part of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    PageHolder page;

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches Splash; the user answers its storage request (if it asks). */
    Splash launch(boolean grant) {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash may not ask at all, for example when storage is already granted. Then nothing is
        // answered.
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                // With grant, only storage entries are granted. Every other asked permission, and
                // everything when grant is false, is denied.
                results[i] = grant && asked[i].contains("EXTERNAL_STORAGE")
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) {
                // Granted at app level too, so later checkSelfPermission calls agree with the
                // results handed back.
                shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            splash.onRequestPermissionsResult(1, asked, results);
        }
        return splash;
    }

    /** From the launcher to PageHolder on the start form. */
    PageHolder start() {
        Splash splash = launch(true);
        // Assumes Splash has started PageHolder.
        page = Robolectric.buildActivity(PageHolder.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        return page;
    }

    String file(String name) {
        // file("shop") gives parPath + "shop.makeapp".
        return new MyUtils().parPath + name + ".makeapp";
    }

    /** Hands the message to the form as its page would; the result holds the answer once given. */
    JsPromptResult send(WvCustom wv, String message) {
        // The receiver does nothing. getStringResult stays null until the prompt is confirmed.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "", message, result);
        // idle(0) runs only tasks that are already due, not delayed ones.
        idle(0);
        return result;
    }

    String ask(String message) {
        return send(page.getCurrentForm(), message).getStringResult();
    }

    String script(WvCustom wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's background work run until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 500 × 20 ms (about 10 s) and then fails the assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The rows of a query on a data file, each as its columns joined by '|'. */
    List<String> rows(String file, String sql) {
        List<String> rows = new ArrayList<>();
        // Opens its own connection, separate from the app's DBConnDict, and closes it here. A null
        // column appears as "null" in the joined row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> cols = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    cols.add(c.getString(i));
                }
                rows.add(String.join("|", cols));
            }
        }
        return rows;
    }

    void exec(String file, String sql) {
        // Uses its own short-lived connection, closed after the statement.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL(sql);
        }
    }
}
