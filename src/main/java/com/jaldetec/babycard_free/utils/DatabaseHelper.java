/*
 * Creates and versions the app's SQLite schema: onCreate builds four tables for albums, pages,
 * templates and template details, and onUpgrade drops them and rebuilds. SQLiteOpenHelper calls
 * onCreate when the file is first made and onUpgrade when the stored version is lower than
 * Utils.DATABASE_VERSION, so raising that constant wipes all stored rows.
 */
package com.jaldetec.babycard_free.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jaldetec.babycard_free.MainApplication;

public class  DatabaseHelper extends SQLiteOpenHelper{

    private String TAG = "WM TEST *****DatabaseHelper***";

    private String dbName = null;
    /**
     * Set only inside onCreate, so it stays null when the helper opens a database that already
     * existed.
     */
    private SQLiteDatabase mdb = null;

    public DatabaseHelper(Context context, String name) {

        // The null argument selects the default cursor factory.
        super(context, name, null, Utils.DATABASE_VERSION);
        dbName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Utils.WMLog(TAG, "create database ");
        mdb = db;
        // Tables are created only when this helper's name matches the application's database name,
        // ignoring case; a helper opened under any other name gets a database with no tables.
        if(dbName.equalsIgnoreCase(MainApplication.getDatabaseName())) {

            db.execSQL("CREATE TABLE AlbumsTable ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "ItemIndex INTEGER,"
                   + "CoverBorder INTEGER,"
                   + "AlbumName TEXT NOT NULL,"
                   + "AlbumDate TEXT,"
                   + "CoverPath TEXT,"
                   + "AlbumThumb BLOB"
                   + ");"
            );

            db.execSQL("CREATE TABLE PagesTable ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "AlbumID INTEGER, "
                   + "ItemIndex INTEGER,"
                   + "PageTitle TEXT,"
                   + "PageDate TEXT,"
                   + "Path TEXT,"
                   + "XmlPath TEXT,"
                   + "PageThumb BLOB"
                   + ");"
            );

            db.execSQL("CREATE TABLE TemplateTable ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "Path TEXT NOT NULL,"
                   + "Title TEXT,"
                   + "Thumbnail BLOB"
                   + ");"
            );

            // The count and Rects columns pair up as in TemplateDetailsItem, where each set of
            // rectangles is kept as one string.
            db.execSQL("CREATE TABLE TemplateDetailsTable ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "TempID INTEGER,"
                   + "Resolution TEXT,"
                   + "CardAreaRect TEXT,"
                   + "CardImgNum INTEGER,"
                   + "CardImgRects TEXT,"
                   + "CardAudioNum INTEGER,"
                   + "CardAudioRects TEXT,"
                   + "CardTextNum INTEGER,"
                   + "CardTextRects TEXT,"
                   + "CoverImgNum INTEGER,"
                   + "CoverImgRects TEXT,"
                   + "CoverTitleNum INTEGER,"
                   + "CoverTitleRects TEXT"
                   + ");"
            );
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // All four tables are dropped before onCreate runs again, so every existing row is lost;
        // IF EXISTS keeps a drop from failing when that table was never created.
        db.execSQL("DROP TABLE IF EXISTS AlbumsTable");
        db.execSQL("DROP TABLE IF EXISTS PagesTable");
        db.execSQL("DROP TABLE IF EXISTS TemplateTable");
        db.execSQL("DROP TABLE IF EXISTS TemplateDetailsTable");
        onCreate(db);
    }

}
