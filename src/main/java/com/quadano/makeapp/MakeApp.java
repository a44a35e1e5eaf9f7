package com.quadano.makeapp;

import android.app.Application;

import com.dictionaries.DBConnDict;

/**
 * The application: holds what the activities share, the open data files and the back-process
 * runner.
 */
public class MakeApp extends Application {
    /**
     * One instance per process, so all activities share one connection per data file.
     */
    public DBConnDict dbConnDict = new DBConnDict();
    public String coreVersion = "";
    public BackProcess bpE = new BackProcess();
}
