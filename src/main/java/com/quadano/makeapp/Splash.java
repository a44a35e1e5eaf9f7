/*
 * Startup screen that obtains storage permission, prepares the app's data files and then opens
 * PageHolder on the main app file. onCreate and the permission-result callback both go through
 * getPermission, which either requests permissions or runs initPars and starts PageHolder.
 * initPars creates folders, copies bundled data files from assets and, using a version string kept
 * in shared preferences, merges chosen tables from the user's file into a fresh asset copy that
 * then replaces it. checkAppVersion, mergeTable and getFromBase must run in that order, because
 * they share the mergeMA and mergeBase paths.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.dictionaries.DBConnDict;
import com.quadano.pbprinciples.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Splash extends Activity {


    Button b;
    private DBConnDict dbConnDict;
    public MyUtils mutl = new MyUtils();

    private String mergeMA = "";
    private String mergeBase = "";

    private void downloadTemplates(){

    }

    private void initPars(){
        MakeApp mApp = (MakeApp) getApplicationContext();
        // The connection dictionary is taken from the application object rather than created here.
        dbConnDict = mApp.dbConnDict;
        mutl.thisActivity=this;

        DirCheckMake(mutl.parPath);
        DirCheckMake(mutl.imgPath);
        DirCheckMake(mutl.exportPath);
        DirCheckMake(mutl.pageTemplatePath);
        DirCheckMake(mutl.tempPath);

        // systemcore is deleted on every start so that the copy from assets below replaces it.
        mutl.delFile(mutl.parPath + "systemcore.makeapp");


        // The installed versionName; it stays "" if the lookup throws.
        String version =  "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {

        }

        String ver = getAppVer();

        mutl.pLog("version is:" + ver);

        // An empty stored version marks a first run: the user's pbprinciples file is deleted so
        // that the asset copy below is used, and the version is stored so later starts are not
        // treated as new.
        if (ver.trim().length()==0) {
            mutl.delFile(mutl.parPath + "pbprinciples.makeapp");


            setVer(version);
            mutl.pLog("New Install");
        }
        mutl.pLog("current:"+version);
        mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);
        mutl.copyAssets("pbprinciples.makeapp", "pbprinciples.makeapp", mutl.parPath);

        mutl.copyAssets("perc vault.makeapp", "perc vault.makeapp", mutl.parPath);





        // The core file is registered in the dictionary before table 1001 is read from it for
        // coreVersion.
        dbConnDict.addToDict(mutl.dbCoreKey,"");
        ParTB dbParams = new ParTB(this,mutl.dbCoreKey,"1001" );
        mApp.coreVersion = dbParams.getCoreVersion();


        // Runs only on an upgrade, meaning a stored version that differs from the installed one.
        // Example: stored "1.2" with installed "1.3" merges; stored "" (a new install, handled
        // above) or stored "1.3" skips.
        if (!ver.equals(version) && ver.trim().length()>0) {
            //get app file cloned
            checkAppVersion("pbprinciples");




                // Each listed table is emptied in the fresh asset copy and refilled with the
                // user's rows, so those tables keep user data while every other table comes from
                // the new asset.
                mergeTable("3014", true);
                mergeTable("3009", true);
                mergeTable("3056", true);
                mergeTable("3005", true);
                mergeTable("3064", true);
                mergeTable("3110", true);
                mergeTable("3151", true);
                mergeTable("3152", true);
                mergeTable("3116", true);
                mergeTable("3148", true);
                mergeTable("3048", true);
                mergeTable("3100", true);
                mergeTable("3112", true);

                mergeTable("3111", true);





                // The merged copy replaces the user's file, and only then is the new version
                // stored; if the app stops before this, the next start merges again.
                getFromBase();
                setVer(version);
                mutl.pLog("Version Updated:"+version);

        }

            // Unlike pbprinciples, the perc vault file is merged on every start, carrying over
            // tables 3002 and 3018.
            checkAppVersion("perc vault");








        mergeTable("3002",true);
        mergeTable("3018",true);


        getFromBase();



    }


    public String getAppVer() {
         // Returns "" when no version has been stored, which initPars reads as a first run.
         return PreferenceManager.getDefaultSharedPreferences(this).getString("appver", "");

    }

    public void setVer(String version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appver", version);
        // commit writes the value before returning.
        editor.commit();


    }

    private void dummyTester(){
        Long millis = Long.valueOf("46800000");
        String hms = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));


        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);


        mutl.pLog(MyUtils.milliToHr("46800000"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is on only in debuggable builds; this call exists from
            // KitKat on.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Both arrays have one element, because getPermission logs the first entry of each on its
        // granted path.
        getPermission(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE},new int[]{
                0});


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // It retries only when the first result is granted, which is READ_EXTERNAL_STORAGE in the
        // list sent from getPermission; a denial leaves the splash screen open.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            getPermission(permissions, grantResults);
        }
    }

    public void getPermission(String[] permissions,int[] grantResults) {
        // Check Permissions Now
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE,


        };
        // Without storage the full list is requested and this runs again from the result callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);

        } else {

            Log.v("MakeApp","Permission: "+permissions[0]+ "was "+grantResults[0]);

            // initPars runs before startActivity, so the data files are prepared before PageHolder
            // opens parName.
            Intent myIntent = new Intent(this, PageHolder.class);

            myIntent.putExtra("parName", mutl.parPath + "pbprinciples.makeapp");


            initPars();


            startActivity(myIntent);


            finish();
        }
    }


    /**
     * mkdirs also creates missing parent folders; an existing folder is left as it is.
     */
    void DirCheckMake(String filePath){
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (ActivityNotFoundException e) {

            mutl.pLog("Error:" + filePath);

        }
    }

    /**
     * Deletes any older base copy, copies the bundled asset to "<name>Base.makeapp", records both
     * paths for mergeTable and getFromBase, and registers both in the connection dictionary.
     * Example: "perc vault" gives parPath + "perc vaultBase.makeapp".
     */
    private void checkAppVersion(String fName){
        mutl.delFile(mutl.parPath + fName + "Base.makeapp");

        mutl.copyAssets(fName+".makeapp", fName+"Base.makeapp",mutl.parPath);

        mergeMA = mutl.parPath+fName+".makeapp";
        mergeBase = mutl.parPath+fName+"Base.makeapp";
        dbConnDict.addToDict(mergeMA, "");
        dbConnDict.addToDict(mergeBase, "");

    }
    /**
     * Connections are closed first so that neither file is open while it is deleted or renamed;
     * the user file is then removed, the base file is renamed onto its path, and the last delete
     * clears anything left at the base path.
     */
    private void getFromBase(){
        dbConnDict.closeConnection(mergeBase);
        dbConnDict.closeConnection(mergeMA);
        mutl.delFile(mergeMA);
        File from = new File(mergeBase);
        File to = new File(mergeMA);
        from.renameTo(to);
        mutl.delFile(mergeBase);
    }


    // Copies every row of the table from the current file into the base file
    private void mergeTable(String tableID,Boolean wClean) {


        // Reads rows from the user's file (mergeMA) and writes them into the fresh copy
        // (mergeBase), with both opened on the same table ID.
        ParTB dbMA = new ParTB(this,mergeMA,tableID);
        ParTB dbBase = new ParTB(this,mergeBase,tableID);

        dbMA.forceData=true;

        // With wClean, the base copy's rows are removed first, so the inserts replace the asset's
        // rows instead of adding to them.
        if (wClean) {
            dbBase.rawSql(tableID,"delete from DT_"+tableID,false);
        }

        dbMA.openByWhere("DT_"+tableID,"","","");
        dbMA.db_rs.moveToFirst();
        while (dbMA.db_rs.isAfterLast() == false) {
            String fields = "";
            String values = "";
            int c = dbMA.db_rs.getColumnCount();
            // Each column adds a leading comma that is dropped after the loop. Example: a row with
            // columns id and name yields ",id,name", trimmed to "id,name", with each value wrapped
            // by mutl.Q in the same order.
            for (int i = 0; i < c; i++) {
                String colName = dbMA.db_rs.getColumnName(i);
                String v = dbMA.retValueString(colName);
                fields = fields + "," + colName;
                values = values + "," + mutl.Q(v);
            }
            fields=fields.substring(1);
            values=values.substring(1);
            String sql = "Insert into DT_"+tableID + " ("+fields+") values("+values+")";
            dbBase.rawSql(tableID,sql,false);


            dbMA.db_rs.moveToNext();
        }
    }



}
