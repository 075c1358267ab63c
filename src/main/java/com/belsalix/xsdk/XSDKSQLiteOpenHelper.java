package com.belsalix.xsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class XSDKSQLiteOpenHelper extends SQLiteOpenHelper {
    private static XSDKSQLiteOpenHelper instance;
    public static final String DATABASE_NAME = "xsdk.db";
    public static int DATABASE_VERSION = 1;
    public Vector<String> sqlList = new Vector();
    private SQLiteDatabase db;

    public XSDKSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the first call builds the helper; any later context and filesDir arguments are ignored.
     */
    public static XSDKSQLiteOpenHelper getInstance(Context context, String filesDir) {
        if (instance == null) {
            instance = new XSDKSQLiteOpenHelper(context, filesDir + "/" + DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }

    // Runs the statement right away once the database is open, otherwise queues it for onCreate.
    public void createDb(String sql) {
        if (this.db != null) {
            this.db.execSQL(sql);
        } else {
            this.sqlList.add(sql);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the database file is first created, and onOpen calls it
        // at every open. Keeping db here lets later createDb calls run at once, and queued
        // statements run in the order they were added.
        this.db = db;
        for (String sql : this.sqlList) {
            this.db.execSQL(sql);
        }
        this.sqlList.clear();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // An existing file is opened without onCreate, so the queued statements run here too.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
