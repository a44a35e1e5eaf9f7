package Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadano.makeapp.BackProcess;
import com.quadano.makeapp.MakeApp;

/**
 * One data file (SQLite): tables DT_<id> with the key column rec_id and fields F_<n>.
 * db_rs is the cursor of the last open or select.
 */
public class ParTB {
    /**
     * After an open, db_rs stands on the first row. For an empty result, isAfterLast() is already
     * true.
     */
    public Cursor db_rs;
    public BackProcess bpE;
    public Boolean getFromData = false;
    public Boolean forceData = false;

    private final SQLiteDatabase db;
    private final String parName;

    public ParTB(Context context, String parName, String tbID) {
        MakeApp mApp = (MakeApp) context.getApplicationContext();
        this.parName = parName;
        bpE = mApp.bpE;
        // The connection comes from the app-wide DBConnDict, so every ParTB on the same file
        // shares one connection.
        db = mApp.dbConnDict.addToDict(parName, "");
    }

    /** Opens table with an optional where clause, column list (subSelect) and order. */
    public void openByWhere(String table, String where, String subSelect, String order) {
        // A blank part leaves its clause out, and a blank subSelect selects "*". None of the three
        // may be null. Example: ("DT_1001", "", "F_1", "rec_id") gives "SELECT F_1 FROM DT_1001
        // ORDER BY rec_id".
        String sql = "SELECT " + (subSelect.trim().length() > 0 ? subSelect : "*") + " FROM " + table;
        if (where.trim().length() > 0) {
            sql = sql + " WHERE " + where;
        }
        if (order.trim().length() > 0) {
            sql = sql + " ORDER BY " + order;
        }
        openDB(table, sql, false);
    }

    /** Runs a whole SELECT statement. */
    public void openDB(String table, String sql, Boolean flag) {
        // The previous cursor is closed first, so a ParTB holds at most one open cursor.
        DBClose();
        db_rs = db.rawQuery(sql, null);
        db_rs.moveToFirst();
    }

    public void rawSql(String table, String sql, Boolean flag) {
        db.execSQL(sql);
    }

    /** The column's value in the current row; "" for null. */
    public String retValueString(String column) {
        // Throws if the column is not in the selected columns.
        String value = db_rs.getString(db_rs.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    public Integer RecID() {
        return db_rs.getInt(db_rs.getColumnIndexOrThrow("rec_id"));
    }

    public Integer getRecCount(String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** The app's start form ID (DT_1001 F_1). */
    public String getSysParams() {
        return sysParam("F_1");
    }

    /** The version of the core file (DT_1001 F_2). */
    public String getCoreVersion() {
        return sysParam("F_2");
    }

    private String sysParam(String field) {
        openByWhere("DT_1001", "", field, "rec_id");
        // An empty DT_1001 gives "" instead of throwing. The cursor is closed before returning.
        String value = db_rs.isAfterLast() ? "" : retValueString(field);
        DBClose();
        return value;
    }

    /** Closes the cursor only; the connection stays open for the next query. */
    public void DBClose() {
        if (db_rs != null) {
            db_rs.close();
        }
    }

    /** Drops the cached back-process list of the file (null: this one), so it is read again. */
    public void refreshBP(String file) {
        // The next execBPData on that file reads DT_1035 again.
        bpE.bpList.remove(file == null ? parName : file);
    }
}
