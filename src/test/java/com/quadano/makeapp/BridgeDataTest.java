/*
 * These tests drive the page's JavaScript bridge with messages sent through ask and send. They
 * check the answers, the rows left in the app's database file and the forms held in
 * page.guidCollections. Before each test the page is started and DT_3014 of the pbprinciples app
 * is seeded with rec_id 1 ('b','x') and rec_id 2 ('a','y'); every count and rec_id in the
 * assertions builds on these two rows. The helpers build select and runform messages, take the
 * newest form as the last entry of guidCollections, and count background forms by form ID.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.JsPromptResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class BridgeDataTest extends AppTestBase {
    /**
     * Holds the path that file() gives for the pbprinciples app; both exec and rows use it against
     * that app's database.
     */
    String pb;

    @Before
    public void open() {
        start();
        pb = file("pbprinciples");
        exec(pb, "insert into DT_3014 values (1, 'b', 'x'), (2, 'a', 'y')");
    }

    /**
     * whereStatement is wrapped in double quotes so single-quoted SQL literals such as F_2='y'
     * survive inside the message. With resultCatcher and postExecute empty, the rows come back as
     * the prompt's answer.
     */
    String select(String table, String where, String subSelect, String order) {
        return ask("{method:'select',tableID:'" + table + "',whereStatement:\"" + where + "\",subSelect:'" + subSelect
                + "',order:'" + order + "',resultCatcher:'',postExecute:'',addFields:false,getFromData:true}");
    }

    WvCustom runform(String app, String formID) {
        ask("{method:'runform',parName:'" + app + "',formID:'" + formID + "',recID:'',DisplayType:'',layoutMode:''}");
        // The form just opened is the last entry of guidCollections, so that entry is returned.
        return page.guidCollections.get(page.guidCollections.size() - 1);
    }

    long backgroundForms(String formID) {
        // Counts forms flagged as background processes with the given FormID;
        // dataChangesRunTheBoundBackProcesses compares it before and after data changes.
        return page.guidCollections.stream().filter(w -> w.isBGProcess && w.FormID.equals(formID)).count();
    }

    @Test
    public void selectAnswersTheRows() {
        // A where clause answers whole rows: rec_id and every field, all as strings.
        assertEquals("[{\"rec_id\":\"2\",\"F_1\":\"a\",\"F_2\":\"y\"}]", select("DT_3014", "F_2='y'", "", ""));
        // subSelect names the column and order sorts by it, so 'a' comes before 'b'.
        assertEquals("[{\"F_1\":\"a\"},{\"F_1\":\"b\"}]", select("DT_3014", "", "F_1", "F_1"));
        // A full select statement in whereStatement is run as written; it counts the two seeded
        // rows.
        assertEquals("[{\"n\":\"2\"}]", select("DT_3014", "select count(*) as n from DT_3014", "", ""));
        assertTrue(select("DT_1001", "", "", "").startsWith("[{\"rec_id\":0,\"F_1\":\"none\""));
        assertEquals("[{\"F_1\":\"1010\"}]", select("DT_1001", "rec_id=1", "F_1", ""));
    }

    @Test
    public void selectWithAResultCatcherRunsOffThePromptAndAnswersTheForm() throws Exception {
        WvCustom form = page.getCurrentForm();
        // With a resultCatcher the prompt answers "{}" at once. The rows arrive later as a script
        // that assigns them to the named variable and then runs postExecute.
        assertEquals("{}", send(form, "{method:'select',tableID:'DT_3014',whereStatement:'rec_id=1',subSelect:'F_1',order:'',"
                + "resultCatcher:'rows',postExecute:'processSection()',addFields:false,getFromData:true}").getStringResult());
        // waitFor polls until the form's last script matches; the trailing space belongs to the
        // expected string.
        waitFor(() -> "javascript:(function(){rows=[{\"F_1\":\"b\"}]; processSection(); }()) ".equals(script(form)));
    }

    @Test
    public void insertUpdateAndDeleteChangeTheRows() {
        // Insert answers the new rec_id, 3, the next one after the two seeded rows; the apostrophe
        // in it's is stored as written.
        assertEquals("3", ask("{method:'insert',tableID:'DT_3014',whereStatement:{F_1:\"it's\",F_2:'z'},subSelect:''}"));
        assertEquals(Arrays.asList("it's|z"), rows(pb, "select F_1, F_2 from DT_3014 where rec_id=3"));
        // A non-empty subSelect sets the rec_id. Inserting again with 7 still answers 7, and the
        // final rows hold only one rec_id 7, with F_1 'again'.
        assertEquals("7", ask("{method:'insert',tableID:'DT_3014',whereStatement:{F_1:'new'},subSelect:'7'}"));
        assertEquals("7", ask("{method:'insert',tableID:'DT_3014',whereStatement:{F_1:'again'},subSelect:'7'}"));
        // Update takes a string holding an array of statements; the escaped quotes end up as the
        // SQL literals 'u' and 'v', as the final rows show.
        ask("{method:'update',tableID:'DT_3014',whereStatement:\"['update DT_3014 set F_2=\\\\'u\\\\' where rec_id=1',"
                + "'update DT_3014 set F_2=\\\\'v\\\\' where rec_id=2']\"}");
        ask("{method:'delete',tableID:'DT_3014',whereStatement:'delete from DT_3014 where rec_id=3'}");
        // Row 3 is gone after the delete. F_2 of rec_id 7 reads null because its insert set only
        // F_1.
        assertEquals(Arrays.asList("1|b|u", "2|a|v", "7|again|null"), rows(pb, "select * from DT_3014 order by rec_id"));
    }

    @Test
    public void dataChangesRunTheBoundBackProcesses() {
        ask("{method:'insert',tableID:'DT_3014',whereStatement:{F_1:'c'},subSelect:''}");
        // With no DT_1035 row bound to the table, the insert opens no background form.
        assertEquals(0, backgroundForms("3040"));
        // This row binds table DT_3014 (F_351) to form 3040 (F_352). The insert, update and delete
        // that follow each open one background 3040 form, three in all.
        ask("{method:'insert',tableID:'DT_1035',whereStatement:{F_351:'DT_3014',F_352:'3040'},subSelect:''}");
        ask("{method:'insert',tableID:'DT_3014',whereStatement:{F_1:'d'},subSelect:''}");
        ask("{method:'update',tableID:'DT_3014',whereStatement:\"['update DT_3014 set F_2=1']\"}");
        ask("{method:'delete',tableID:'DT_3014',whereStatement:'delete from DT_3014 where rec_id=1'}");
        assertEquals(3, backgroundForms("3040"));
        // An import into table 3014 counts as a change as well and opens more 3040 forms.
        ask("{method:'tableimport',source:'3009',table:'3014',fields:[{field:'F_1',value:'F_1'}]}");
        assertTrue(backgroundForms("3040") > 3);
        WvCustom bg = page.guidCollections.get(page.guidCollections.size() - 1);
        // Background forms stay INVISIBLE, and the visible current form is still 1010.
        assertEquals(View.INVISIBLE, bg.getVisibility());
        assertEquals("1010", page.getCurrentForm().FormID);
        // runactionpage opens the named form as a background process.
        ask("{method:'runactionpage',formID:'3050'}");
        assertEquals(1, backgroundForms("3050"));
    }

    @Test
    public void runformOpensTheNamedAppAndForm() {
        WvCustom start = page.getCurrentForm();
        WvCustom named = runform(pb, "1011");
        // runform with an app path opens that form on rec 1 and records the app and the caller's
        // FormGuid.
        assertEquals(Arrays.asList("1011", "1", pb, start.FormGuid), Arrays.asList(named.FormID, named.RecID, named.ParName, named.callingFormGuid));
        // An empty formID opens 1010, and the bare name pbprinciples reaches the same app.
        assertEquals("1010", runform("pbprinciples", "").FormID);
        assertEquals("1002", runform("pbprinciples", "1002").FormID);
        // An app name with no file yet creates the app. It opens on 1002 with one DT_1004 row,
        // rec_id 1 'Home'.
        WvCustom fresh = runform("Fresh", "");
        assertEquals(Arrays.asList("1002", file("Fresh")), Arrays.asList(fresh.FormID, fresh.ParName));
        assertEquals(Arrays.asList("1|Home"), rows(file("Fresh"), "select rec_id, F_15 from DT_1004"));
    }

    @Test
    public void closingFormsFinishesTheAppWhenNoVisibleFormIsLeft() {
        WvCustom start = page.getCurrentForm();
        WvCustom second = runform("pbprinciples", "1011");
        page.onBackPressed();
        // Closing the second form hides it and leaves start current with the activity still
        // running; closing start, the last visible form, finishes it.
        send(second, "{method:'closeform'}");
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(start, page.getCurrentForm());
        assertFalse(page.isFinishing());
        send(start, "{method:'closeform'}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void closecallingformAndKillappRemoveForms() {
        WvCustom start = page.getCurrentForm();
        WvCustom other = runform("Other", "");
        // closecallingform hides the form that opened this one, which here is start.
        send(other, "{method:'closecallingform'}");
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(other, page.getCurrentForm());
        // killapp removes the form from guidCollections and finishes the activity.
        send(other, "{method:'killapp'}");
        assertFalse(page.guidCollections.contains(other));
        assertTrue(page.isFinishing());
    }

    @Test
    public void reloadsOpenFreshForms() {
        WvCustom start = page.getCurrentForm();
        WvCustom second = runform("pbprinciples", "1011");
        // reloadcaller drops the calling form and appends a fresh 1010.
        send(second, "{method:'reloadcaller'}");
        assertFalse(page.guidCollections.contains(start));
        assertEquals("1010", page.guidCollections.get(page.guidCollections.size() - 1).FormID);

        WvCustom views = runform("MyApps", "");
        // reloadmyviews drops the MyApps form and makes 1002 current.
        send(views, "{method:'reloadmyviews'}");
        assertFalse(page.guidCollections.contains(views));
        assertEquals("1002", page.getCurrentForm().FormID);

        send(page.getCurrentForm(), "{method:'reloadapp'}");
        // After reloadapp exactly one form of the MyApps app remains.
        assertEquals(1, page.guidCollections.stream().filter(w -> w.ParName.equals(file("MyApps"))).count());
    }

    @Test
    public void scriptsReachTheCallingAndTheGridForms() {
        WvCustom start = page.getCurrentForm();
        WvCustom second = runform("pbprinciples", "1011");
        send(second, "{method:'runscripttocalling',script:'refresh(\"all\")'}");
        // The script reaches eventRunJS as a JSON string, so its inner quotes arrive escaped.
        assertEquals("javascript:eventRunJS(\"refresh(\\\"all\\\")\");", script(start));
        // appendtogrid calls appendGridNow with the grid ID on the form whose FormID matches,
        // start here.
        send(second, "{method:'appendtogrid',type:1,gridID:'5',formID:'1010'}");
        assertEquals("javascript:appendGridNow(5) ", script(start));
    }

    @Test
    public void backKeyHidesTheLogThenAnswersTheDialog() {
        ask("{method:'showlog'}");
        assertEquals(View.VISIBLE, page.logTxt.getVisibility());
        // A yes/no alert leaves the prompt unanswered until the dialog closes.
        JsPromptResult answer = send(page.getCurrentForm(), "{method:'callalert',title:'Sure?',msg:'Delete it',withyesno:true}");
        // The first back press only hides the log. The second answers the dialog "false" and hides
        // it.
        page.onBackPressed();
        assertEquals(View.GONE, page.logTxt.getVisibility());
        assertEquals(null, answer.getStringResult());
        page.onBackPressed();
        assertEquals("false", answer.getStringResult());
        assertEquals(View.GONE, page.dAlert.getVisibility());
    }

    @Test
    public void variablesAndClipsAreKept() {
        // setvariable stores the value with the single quote dropped and answers it; getVar 'true'
        // answers every variable as JSON.
        assertEquals("blue", ask("{method:'setvariable',VariableName:'color',value:\"bl'ue\",getVar:'false'}"));
        assertEquals("{\"color\":\"blue\"}", ask("{method:'setvariable',getVar:'true'}"));
        // cliptypes 0 and 2 store a value, and 1 and 3 read back what 0 and 2 stored.
        ask("{method:'clips',cliptype:0,clipvalue:'obj'}");
        ask("{method:'clips',cliptype:2,clipvalue:'evt'}");
        assertEquals("obj", ask("{method:'clips',cliptype:1}"));
        assertEquals("evt", ask("{method:'clips',cliptype:3}"));
    }

    @Test
    public void summationAnswersEachAggregate() {
        // F_1 becomes 10 and 20, so types 13 to 17 answer 30, 15, 20, 10 and 2 in that order.
        exec(pb, "update DT_3014 set F_1 = rec_id * 10");
        String[] expected = {"30", "15", "20", "10", "2"};
        for (int type = 13; type <= 17; type++) {
            assertEquals("[{\"value\":\"" + expected[type - 13] + "\"}]", ask("{method:'summation',table:'3014',field:'1',type:'" + type + "',filter:''}"));
        }
        assertEquals("[{\"value\":\"10\"}]", ask("{method:'summation',table:'3014',field:'1',type:'13',filter:'rec_id=1'}"));
        // A filter that matches no row still answers 0.
        assertEquals("[{\"value\":\"0\"}]", ask("{method:'summation',table:'3014',field:'1',type:'13',filter:'rec_id=9'}"));
    }

    @Test
    public void randomrecordPicksAnyMatchingRow() {
        for (int i = 3; i <= 10; i++) {
            exec(pb, "insert into DT_3014 values (" + i + ", 'r', '')");
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            seen.add(ask("{method:'randomrecord',table:'3014',filter:\"F_1='r'\"}"));
        }
        // Only rec_ids 3 to 10 have F_1 'r'. Forty draws must never answer value 1 and must give
        // more than one distinct answer.
        assertFalse(seen.contains("[{\"value\":\"1\"}]"));
        assertTrue(seen.toString(), seen.size() > 1);
    }

    @Test
    public void tableimportCopiesMappedRowsWithNewRecIds() {
        exec(pb, "insert into DT_3009 values (1, 'keep', '')");
        exec(pb, "insert into DT_3014 values (3, 'c', 'y')");
        // The mapping fills target F_1 from source F_2 and target F_2 from source F_1. The filter
        // keeps rows 2 and 3, so y|a and y|c join keep; maxRecords 5 is not reached.
        ask("{method:'tableimport',source:'3014',table:'3009',fields:[{field:'F_1',value:'F_2'},{field:'F_2',value:'F_1'}],"
                + "filter:\"F_2='y'\",randomize:true,maxRecords:'5'}");
        assertEquals(Arrays.asList("keep|", "y|a", "y|c"), rows(pb, "select F_1, F_2 from DT_3009 order by F_2, F_1"));
        // The imported rows are numbered on from the existing rec_id 1.
        assertEquals(Arrays.asList("1", "2", "3"), rows(pb, "select rec_id from DT_3009 order by rec_id"));
        // maxRecords '1' limits this unfiltered import to one row, leaving four.
        ask("{method:'tableimport',source:'3014',table:'3009',fields:[{field:'F_1',value:'F_1'}],maxRecords:'1'}");
        assertEquals(4, rows(pb, "select * from DT_3009").size());
    }

    @Test
    public void initSetsTheFormOnThePage() {
        // init answers "{}" and calls setForm on the page with the guid, form ID and rec ID.
        assertEquals("{}", ask("{method:'init',formGuid:'g1',formID:'1010',recID:'1'}"));
        assertEquals("javascript:setForm('g1','1010','1')", script(page.getCurrentForm()));
    }

    @Test
    public void aMessageThatIsNotJsonIsLoggedAndAnswered() {
        // A message that cannot be parsed still answers "{}". idle(0) lets the logged error reach
        // logTxt.
        assertEquals("{}", ask("not json"));
        idle(0);
        assertTrue(page.logTxt.getText().toString().contains("Error Invalid message"));
    }
}
