package com.quadano.makeapp;

import Data.ParTB;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Back processes: DT_1035 binds a table (F_351) to an action form (F_352); every change to that
 * table opens the form as a background form.
 */
public class BackProcess {
    /**
     * Must be set before either method runs.
     */
    public PageHolder pageHolder;
    // file -> its DT_1035 rows, read once until ParTB.refreshBP drops them
    public ConcurrentHashMap<String, ArrayList<String[]>> bpList = new ConcurrentHashMap<String, ArrayList<String[]>>();

    public void execBPData(String file, String table) {
        try {
            // A list is cached only after it was read completely. If reading fails, nothing is
            // cached and the next call reads again.
            ArrayList<String[]> list = bpList.get(file);
            if (list == null) {
                list = new ArrayList<String[]>();
                ParTB dbBP = new ParTB(pageHolder, file, "1035");
                dbBP.openByWhere("DT_1035", "", "", "rec_id");
                while (!dbBP.db_rs.isAfterLast()) {
                    // Table names are stored in one form, so "1040" and "DT_1040" match either
                    // way.
                    list.add(new String[]{tableName(dbBP.retValueString("F_351")), dbBP.retValueString("F_352")});
                    dbBP.db_rs.moveToNext();
                }
                dbBP.DBClose();
                bpList.put(file, list);
            }
            for (String[] bp : list) {
                // Every matching row opens its own background form on record "1", so two rows for
                // one table open two forms.
                if (bp[0].equals(tableName(table))) {
                    pageHolder.newForm(file, bp[1], "1", "", "", "", "", "", true);
                }
            }
        } catch (Exception e) {
            // A failure mid-loop leaves the forms already opened in place.
            pageHolder.mutl.pLog("Error execBPData:" + e.getMessage());
        }
    }

    /** Runs the action page that the message names (formID, optional recID) in the background. */
    public void manualExec(String message, String file) {
        String formID = pageHolder.mutl.getJsonFieldString("manualExec", message, "formID");
        String recID = pageHolder.mutl.getJsonFieldString("manualExec", message, "recID");
        // A missing or empty recID runs the page on record "1".
        pageHolder.newForm(file, formID, recID.length() == 0 ? "1" : recID, "", "", "", "", "", true);
    }

    private static String tableName(String table) {
        return table.startsWith("DT_") ? table : "DT_" + table;
    }
}
