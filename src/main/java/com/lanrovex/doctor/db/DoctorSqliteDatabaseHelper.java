/*
 * Wraps SQLiteOpenHelper for a database named area.db at version 1 without defining any schema.
 * onCreate only logs when it is handed a null database, and onUpgrade does nothing, so the helper
 * never creates or migrates tables itself.
 */
package com.lanrovex.doctor.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.util.LogUtils;

public class DoctorSqliteDatabaseHelper extends SQLiteOpenHelper {
    public static final String DBNAME = "area.db";
    public static final String DBPATH = "data/data/com.lanrovex.doctor/";
    public static final int DBVERSION = 1;

    /**
     * The five-argument super constructor, here given a null error handler, needs a newer API
     * level, which is why the lint check is suppressed.
     */
    @SuppressLint("NewApi")
    public DoctorSqliteDatabaseHelper(Context context) {
        super(context, DBNAME, null, DBVERSION, null);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void onCreate(SQLiteDatabase db) {
        if (db == null) LogUtils.e("DataBase open failed! please check db is exist?");
    }

    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }
}
