/*
 * Opens one SQLite file named by folder plus name, and keeps the handle so that getDB and close
 * work on it. Before opening, if the file is missing, it creates the folder and fills the file
 * from the file of the same name under Utils.ROOT_PATH. openDataBase must run first, or getDB
 * returns null.
 */
package com.jaldetec.babycard_free.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the prebuilt database. The copy that Starter unpacked into the user data folder is copied
 * into the database folder when no database is there yet.
 */
public class myDatabaseHelper {
    private String mFolder;
    private String mName;
    private SQLiteDatabase mDB = null;

    public myDatabaseHelper(Context context, String folder, String name) {
        mFolder = folder;
        mName = name;
    }

    public SQLiteDatabase openDataBase() {
        // Plain concatenation, so the folder must end with a separator: "d/" and "a.db" give
        // "d/a.db".
        String path = mFolder + mName;
        if (!new File(path).exists()) {
            new File(mFolder).mkdirs();
            Utils.copyFile(path, Utils.ROOT_PATH + mName);
        }
        mDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        return mDB;
    }

    public SQLiteDatabase getDB() {
        return mDB;
    }

    public void close() {
        // The handle is nulled after closing, so a second close, or a close before any open, does
        // nothing.
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }
}
