/*
 * These tests cover bridge methods that talk HTTP to a local backend. The backend is started
 * before each test with a fresh downloads folder and stopped after it. Its URL is written as the
 * regServer preference before start() so the page sends its requests there. answer waits until the
 * prompt result is filled in, because these replies arrive after send returns. download copies an
 * app asset into the downloads folder so the templates method can fetch it by name.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import backend.StandInBackend;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkTest extends AppTestBase {
    StandInBackend backend;
    File downloads;
    String url;
    /**
     * Key/Value credentials reused as the request payload for httpget and httpreq.
     */
    static final String USER = "payload:[{Key:'user',Value:'ann'},{Key:'password',Value:'pw'}]";

    @Before
    public void up() throws Exception {
        downloads = Files.createTempDirectory("downloads").toFile();
        backend = new StandInBackend(0, downloads);
        url = "http://127.0.0.1:" + backend.port() + "/backend/";
        // commit writes the preference before start(), so the page reads this URL as its
        // regServer.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("regServer", url).commit();
        start();
    }

    @After
    public void down() {
        backend.stop();
    }

    JSONObject answer(WvCustom wv, String message) throws Exception {
        JsPromptResult result = send(wv, message);
        // The result stays null until the request completes; waitFor polls until it is set.
        waitFor(() -> result.getStringResult() != null);
        return new JSONObject(result.getStringResult());
    }

    WvCustom runform(WvCustom from, String app, String formID) {
        send(from, "{method:'runform',parName:'" + app + "',formID:'" + formID + "',recID:'',DisplayType:'',layoutMode:''}");
        // The form just opened is the last entry of guidCollections.
        return page.guidCollections.get(page.guidCollections.size() - 1);
    }

    void download(String asset, String name) throws Exception {
        // The asset is copied under a new name; Files.copy throws if that name already exists.
        try (InputStream in = app().getAssets().open(asset)) {
            Files.copy(in, new File(downloads, name).toPath());
        }
    }

    @Test
    public void regStoresTheAnsweredIdAndAnswersARefusal() throws Exception {
        JSONObject reg = answer(page.getCurrentForm(), "{method:'reg',user:'ann',password:'pw'}");
        assertEquals(200, reg.getInt("status"));
        // A successful reg stores the 16-character ID from the response. A refused one answers 400
        // and keeps the stored ID.
        assertEquals(16, page.getRegID().length());
        assertEquals(page.getRegID(), reg.getString("response"));
        JSONObject refused = answer(page.getCurrentForm(), "{method:'reg',user:'bob'}");
        assertEquals(400, refused.getInt("status"));
        assertEquals(reg.getString("response"), page.getRegID());
    }

    @Test
    public void httpgetAnswersTheFormOrTheBackgroundFormsCallback() throws Exception {
        JSONObject got = answer(page.getCurrentForm(), "{method:'httpget',url:'" + url + "reg',params:{" + USER + "}}");
        assertEquals(200, got.getInt("status"));
        // The progress bar shown for the request is hidden once it ends.
        waitFor(() -> page.pbar.getVisibility() == View.GONE);
        send(page.getCurrentForm(), "{method:'runactionpage',formID:'3040'}");
        WvCustom bg = page.guidCollections.get(page.guidCollections.size() - 1);
        send(bg, "{method:'httpget',url:'" + url + "reg',params:{" + USER + "}}");
        String id = got.getString("response");
        // In a background form the answer goes to pendingCallBack in its page; the same
        // credentials give the same ID.
        waitFor(() -> script(bg).startsWith("javascript:pendingCallBack({\"status\":200,\"response\":\"" + id));
    }

    @Test
    public void httpexportSendsOnlyUnsentRowsAndHttpexportupdateMarksThem() throws Exception {
        String pb = file("pbprinciples");
        // Filter rec_id<4 with SyncStat 2 (field F_2) skips row 1, already 'true', and row 4,
        // outside the filter, so only rows 2 ('') and 3 (null) are sent.
        exec(pb, "insert into DT_3014 values (1, 'a', 'true'), (2, 'b', ''), (3, 'c', null), (4, 'd', '')");
        String export = "{method:'httpexport',url:'" + url + "export',params:{TargetTable:'3014',Filter:'rec_id<4',SyncStat:'2',"
                + "APITable:'notes',Fields:[{Field:'1',Value:'name'}]}}";
        assertEquals("{\"table\":\"notes\",\"received\":2}", answer(page.getCurrentForm(), export).getString("response"));
        // Each sent row carries its rec_id as makeapp_rec_id, with field 1 under the API name.
        assertEquals(Arrays.asList("{\"makeapp_rec_id\":2,\"name\":\"b\"}", "{\"makeapp_rec_id\":3,\"name\":\"c\"}"), backend.received("notes"));
        // httpexportupdate sets the filtered rows to true, so the second export sends none and row
        // 4 stays blank.
        assertEquals("done", ask("{method:'httpexportupdate',params:{TargetTable:'3014',Filter:'rec_id<4',SyncStat:'2'}}"));
        assertEquals(Arrays.asList("1|true", "2|true", "3|true", "4|"), rows(pb, "select rec_id, F_2 from DT_3014"));
        assertEquals("{\"table\":\"notes\",\"received\":0}", answer(page.getCurrentForm(), export).getString("response"));
    }

    @Test
    public void httpreqRunsTheCallbackWithTheAnswer() throws Exception {
        WvCustom form = page.getCurrentForm();
        // httpreq answers an empty string at once and later calls the named callback with the
        // status and response.
        assertEquals("", send(form, "{method:'httpreq',url:'" + url + "reg',params:{" + USER + "},callback:'gotReg'}").getStringResult());
        waitFor(() -> script(form).startsWith("javascript:gotReg({\"status\":200,\"response\":\""));
    }

    @Test
    public void runurlOpensTheWebPage() {
        // runurl answers "Ok" and starts WvActivity, which loads the URL in its WebView.
        assertEquals("Ok", ask("{method:'runurl',url:'" + url + "page'}"));
        Intent open = shadowOf(page).getNextStartedActivity();
        WvActivity web = Robolectric.buildActivity(WvActivity.class, open).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url + "page", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void templatesDownloadAnAppIntoMyApps() throws Exception {
        download("New.makeapp", "Shop.makeapp");
        WvCustom myApps = runform(page.getCurrentForm(), "MyApps", "");
        // Type 1 saves the downloaded file as an app named after it, records it in DT_3002 of
        // MyApps and reopens MyApps in place of the old form.
        assertEquals("ok", send(myApps, "{method:'templates',type:1,file:'Shop.makeapp'}").getStringResult());
        waitFor(() -> !page.guidCollections.contains(myApps));
        assertEquals(Arrays.asList("1|Shop"), rows(file("MyApps"), "select rec_id, F_3002 from DT_3002"));
        assertTrue(new File(file("Shop")).isFile());
        assertEquals(file("MyApps"), page.getCurrentForm().ParName);
    }

    @Test
    public void templatesHandAPageTemplateToTheCallingForm() throws Exception {
        download("pbprinciples.makeapp", "Invoice.makeapp");
        WvCustom views = runform(page.getCurrentForm(), "MyApps", "");
        WvCustom caller = runform(views, "pbprinciples", "1031");
        WvCustom picker = runform(caller, "Templates", "");
        // Type 2 passes the template's forms, sections and objects to the caller through
        // addFromTemplate, deletes the download and closes the caller and MyApps, leaving a 1002
        // form.
        send(picker, "{method:'templates',type:2,file:'Invoice.makeapp'}");
        waitFor(() -> caller.getVisibility() == View.INVISIBLE);
        // The JSON sits between "javascript:addFromTemplate(" and the last two characters of the
        // script.
        JSONObject template = new JSONObject(script(caller).substring("javascript:addFromTemplate(".length(), script(caller).length() - 2));
        assertEquals("1010", template.getJSONArray("tpForms").getJSONObject(0).getString("rec_id"));
        assertEquals(1, template.getJSONArray("tpSections").length());
        assertEquals(2, template.getJSONArray("tpObjects").length());
        assertFalse(new File(new MyUtils().pageTemplatePath, "Invoice.makeapp").exists());
        assertFalse(page.guidCollections.contains(caller));
        assertFalse(page.guidCollections.contains(views));
        assertTrue(page.guidCollections.stream().anyMatch(w -> w.FormID.equals("1002")));
    }

    @Test
    public void serverDownAnswersAnErrorWithoutACrash() throws Exception {
        // Opening a socket and closing it at the end of try yields a local port with nothing
        // listening on it afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            page.regServer = "http://127.0.0.1:" + closed.getLocalPort() + "/backend/";
        }
        // A failed connection answers status 0 and leaves the reg ID empty.
        assertEquals(0, answer(page.getCurrentForm(), "{method:'reg',user:'ann',password:'pw'}").getInt("status"));
        assertEquals(0, answer(page.getCurrentForm(), "{method:'httpget',url:'" + page.regServer + "reg',params:{" + USER + "}}").getInt("status"));
        assertEquals("", page.getRegID());
    }
}
