package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher as a phone would (mvn -q -Prun test): the user grants storage,
 * Splash opens PageHolder, and the screen is printed. With -Dmessages=<file>, each line (a bridge
 * message) is handed to the current form as its page would send it, and the answer and the scripts
 * that Java then ran on the forms are printed; a line "back" presses the back key, "click <id>" taps
 * that view (btnYes, btnNo, btnGotIt). -Dbackend=<url> points regServer at a backend
 * (default: the stand-in in stubs/ on http://127.0.0.1:8080/backend/).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private PageHolder page;
    private final Map<WvCustom, String> lastUrls = new HashMap<>();
    private Toast lastToast;

    @Test
    public void start() throws Exception {
        // The no-op reporter is set before any activity is built, so reports from the whole run
        // are dropped.
        dalvik.system.CloseGuard.setReporter((message, site) -> { }); // cursor-leak reports are not the screen
        Application app = RuntimeEnvironment.getApplication();
        // The -Dbackend value is written before Splash is built so every later read of regServer
        // sees it. commit() writes synchronously, unlike apply().
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("regServer", System.getProperty("backend", "http://127.0.0.1:8080/backend/")).commit();
        // Every data source the app plays gets a 200 ms length and no preparation delay.
        // Robolectric's player rejects a source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash must have asked for permissions during setup. If it asked for none, the request
        // is null and the run ends with an exception.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println("Splash asks for: " + String.join(", ", asked));
        // Storage is granted before the results are built, so those two come back granted and
        // every other asked permission comes back denied.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        int[] grants = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            grants[i] = app.checkSelfPermission(asked[i]);
        }
        System.out.println("the user grants storage");
        splash.onRequestPermissionsResult(1, asked, grants);

        // Splash must have started an activity, or getComponent() fails on null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash finished: " + splash.isFinishing() + ", started: " + next.getComponent().getShortClassName());
        page = Robolectric.buildActivity(PageHolder.class, next).setup().get();
        // Advances the paused main looper by 600 ms, so tasks posted with delays up to that run
        // before settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        // Each call takes one started intent off the queue. This drains PageHolder's permission
        // request so send() does not later print it as "started".
        while (shadowOf(page).getNextStartedActivity() != null) {
            // the permission request is not the app's screen
        }
        printScreen();

        String file = System.getProperty("messages", "");
        if (!file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file))) {
                // Blank lines are skipped. The other lines are sent in file order.
                if (!line.trim().isEmpty()) {
                    send(line);
                }
            }
            printScreen();
        }
        System.out.println("== log ==");
        // Only the "MakeApp" tag is printed, which is the tag pLog writes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MakeApp")) {
            System.out.println(item.msg);
        }
    }

    /** A bridge message; or "back" (the back key), or "click <view id>" (the user taps a view). */
    private void send(String message) throws InterruptedException {
        if (message.equals("back") || message.startsWith("click ")) {
            System.out.println("\n>> " + message);
            if (message.equals("back")) {
                page.onBackPressed();
            } else {
                // Index 6 is the length of "click ", so "click btnYes" looks up the id btnYes. For
                // an unknown name getIdentifier gives 0 and findViewById gives null.
                page.findViewById(page.getResources().getIdentifier(message.substring(6), "id", page.getPackageName())).performClick();
            }
            settle();
            return;
        }
        WvCustom wv = page.getCurrentForm();
        if (wv == null) {
            System.out.println("\n>> " + message + "\n   no form is left to take it");
            return;
        }
        System.out.println("\n>> form " + wv.FormID + ": " + message);
        // The receiver prints when the prompt is confirmed. That can be later than this call:
        // ServerConnector answers "waitforresult" first and confirms from onPostExecute.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                System.out.println("   answer: " + ((JsPromptResult) r).getStringResult());
            }
        });
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, shadowOf(wv).getLastLoadedUrl(), "", message, result);
        // This runs before settle() so that scripts the bridge ran synchronously are shown under
        // this message.
        printScripts();
        settle();
        printDialogs();
        // Drains every intent started while handling the message.
        for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null; ) {
            System.out.println("   started: " + started);
        }
    }

    /** Runs the main looper until the app's background work has been quiet for a while. */
    private void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet is reset whenever a task runs. The method returns only after 10 rounds of 50 ms in
        // a row with no main-looper task (at least 500 ms), which gives AsyncTask threads time to
        // post their results. It never returns while tasks keep arriving.
        for (int quiet = 0; quiet < 10; quiet++) {
            while (!main.isIdle()) {
                main.runOneTask();
                quiet = 0;
                printScripts();
            }
            Thread.sleep(50);
        }
    }

    /** Prints the forms that opened or closed, and the scripts run on the forms, since last time. */
    private void printScripts() {
        List<WvCustom> forms = page.guidCollections;
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (WvCustom wv : new ArrayList<>(lastUrls.keySet())) {
            if (!forms.contains(wv)) {
                lastUrls.remove(wv);
                System.out.println("   form closed: " + wv.FormID);
            }
        }
        for (WvCustom wv : forms) {
            String url = shadowOf(wv).getLastLoadedUrl();
            if (!lastUrls.containsKey(wv)) {
                System.out.println("   form opened: " + wv.FormID + (wv.isBGProcess ? " (background)" : "") + ": " + cut(url));
            } else if (url != null && !url.equals(lastUrls.get(wv)) && url.startsWith("javascript:")) {
                System.out.println("   script on form " + wv.FormID + ": " + cut(url));
            }
            lastUrls.put(wv, url);
        }
    }

    private void printScreen() {
        System.out.println("\n== screen ==");
        System.out.println("logo shown: " + (page.findViewById(com.quadano.pbprinciples.R.id.imgLogo).getVisibility() == View.VISIBLE));
        for (WvCustom wv : page.guidCollections) {
            String state = wv.isBGProcess ? "background" : wv.getVisibility() == View.VISIBLE ? "visible" : "hidden";
            System.out.println("form " + wv.FormID + " (" + state + "): " + cut(shadowOf(wv).getLastLoadedUrl()));
            // Records the URLs so that the next printScripts does not report these forms as newly
            // opened.
            lastUrls.put(wv, shadowOf(wv).getLastLoadedUrl());
        }
        if (page.logTxt.getVisibility() == View.VISIBLE) {
            System.out.println("log view shown:\n" + page.logTxt.getText());
        }
        printDialogs();
        if (page.isFinishing()) {
            System.out.println("the app has finished");
        }
    }

    private void printDialogs() {
        if (page.dAlert.getVisibility() == View.VISIBLE) {
            System.out.println("   dialog: " + page.msgTitle.getText() + " / " + page.msgText.getText());
        }
        Toast toast = ShadowToast.getLatestToast();
        // The toast is compared by identity, so the same toast is printed only once. Its view must
        // hold msgTitle and msgText.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("   toast: " + ((TextView) toast.getView().findViewById(com.quadano.pbprinciples.R.id.msgTitle)).getText()
                    + " / " + ((TextView) toast.getView().findViewById(com.quadano.pbprinciples.R.id.msgText)).getText());
        }
    }

    private static String cut(String text) {
        // null is passed through. Text of 300 characters or more is cut to its first 300 and
        // "..."; for example, a 1000-character script prints 300 characters.
        return text == null || text.length() < 300 ? text : text.substring(0, 300) + "...";
    }
}
