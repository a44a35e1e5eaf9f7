package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.quadano.pbprinciples.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchPreparesTheDataFolderAndOpensTheApp() {
        Splash splash = launch(true);
        MyUtils m = new MyUtils();
        for (String dir : new String[]{m.imgPath, m.exportPath, m.pageTemplatePath, m.tempPath}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        for (String name : new String[]{"systemcore", "pbprinciples", "perc vault"}) {
            assertTrue(name, new File(file(name)).isFile());
        }
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(app()).getString("appver", ""));
        assertEquals("1.0.3", ((MakeApp) app()).coreVersion);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PageHolder.class.getName(), next.getComponent().getClassName());
        assertEquals(file("pbprinciples"), next.getStringExtra("parName"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchKeepsRowsAndAnUpgradeCarriesTheListedTables() {
        launch(true);
        exec(file("pbprinciples"), "insert into DT_3014 values (1, 'mine', '')");
        exec(file("pbprinciples"), "insert into DT_1004 values (9, '1010', 'old design')");
        exec(file("perc vault"), "insert into DT_3018 values (1, 'vault', '')");
        launch(true);
        assertEquals(Arrays.asList("1|mine|"), rows(file("pbprinciples"), "select * from DT_3014"));
        assertEquals(2, rows(file("pbprinciples"), "select * from DT_1004").size());
        assertEquals(Arrays.asList("1|vault|"), rows(file("perc vault"), "select * from DT_3018"));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("appver", "0.9").commit();
        launch(true);
        assertEquals(Arrays.asList("1|mine|"), rows(file("pbprinciples"), "select * from DT_3014"));
        assertEquals(1, rows(file("pbprinciples"), "select * from DT_1004").size());
        assertEquals(Arrays.asList("1|vault|"), rows(file("perc vault"), "select * from DT_3018"));
        assertFalse(new File(file("pbprinciplesBase")).exists());
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(app()).getString("appver", ""));
    }

    @Test
    public void pageHolderShowsTheStartFormAndHidesTheLogo() {
        start();
        WvCustom form = page.getCurrentForm();
        assertEquals("1010", form.FormID);
        assertTrue(script(form).startsWith("file:///android_asset/www/pageholder.html?parName=" + file("pbprinciples")
                + "&formID=1010&recID=1&formGuid=" + form.FormGuid));
        assertFalse(form.getSettings().getAllowUniversalAccessFromFileURLs() || form.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgLogo).getVisibility());
        idle(500);
        assertEquals(View.GONE, page.findViewById(R.id.imgLogo).getVisibility());
    }

    @Test
    public void refusedStorageKeepsSplashAndOpensNothing() {
        Splash splash = launch(false);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertFalse(new File(file("pbprinciples")).exists());
    }
}
