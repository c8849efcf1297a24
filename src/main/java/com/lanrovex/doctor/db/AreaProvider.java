/*
 * Serves read-only queries over a bundled database of provinces, cities and districts. onCreate
 * first tries to open the database file under DBPATH. If that fails, it copies area.db from the
 * app assets to that path and opens the copy. A static UriMatcher turns each table URI from DBUtil
 * into a match code, and query sends that code to the matching table through the shared database
 * handle. insert, update, delete and getType do no work.
 */
package com.lanrovex.doctor.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AreaProvider extends ContentProvider {
	public static final String DBNAME = "area.db";
	public static final String DBPATH = "data/data/com.lanrovex.doctor/";
	private static final UriMatcher uMatcher;

	/**
	 * Set either by checkDatabase or after the asset copy in onCreate; query relies on it already
	 * being open.
	 */
	SQLiteDatabase database;

	static {
		uMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uMatcher.addURI(DBUtil.AUTOHORITY, DBUtil.TABLE_AREA,
				DBUtil.AREA_ITEM);
		uMatcher.addURI(DBUtil.AUTOHORITY, DBUtil.TABLE_CITY, DBUtil.CITY_ITEM);
		uMatcher.addURI(DBUtil.AUTOHORITY, DBUtil.TABLE_PROVINCE,
				DBUtil.PROVINCE_ITEM);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {

		if (!checkDatabase()) {
			// 将assets目录下的area.db拷贝到应用数据目录中
			String dbPath = DBPATH + DBNAME;
			try (InputStream is = getContext().getAssets().open(DBNAME);
					OutputStream os = new FileOutputStream(dbPath)) {
				byte[] buffer = new byte[1024];
				int length = 0;

				// read returns -1 at end of stream, which ends the loop. Each pass writes only the
				// bytes actually read, so the last short chunk is not padded out to 1024.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}

				os.flush();
			} catch (IOException e) {
				// A failed copy leaves no partial database to open; the provider reports that it did not load.
				new File(dbPath).delete();
				return false;
			}
			// Reached only when the first open failed, so the freshly copied file is opened here
			// instead.
			database=SQLiteDatabase.openDatabase(DBPATH+DBNAME, null, SQLiteDatabase.OPEN_READWRITE);
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor cursor;
		switch (uMatcher.match(uri)) {
		case DBUtil.AREA_ITEM:
			cursor = database.query(DBUtil.TABLE_AREA, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case DBUtil.CITY_ITEM:
			cursor = database.query(DBUtil.TABLE_CITY, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case DBUtil.PROVINCE_ITEM:
			cursor = database.query(DBUtil.TABLE_PROVINCE, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		default:
			// Any URI that is not one of the three bare table paths ends here, including a table
			// path with a row id appended.
			throw new IllegalArgumentException("Unkonwn uri " + uri);
		}
		// The caller owns the returned cursor and must close it.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	// 检查数据库是否存在，存在则直接打开
	private boolean checkDatabase() {
		try {
			String databaseFilename = DBPATH + DBNAME;
			database = SQLiteDatabase.openDatabase(databaseFilename, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}

		// True only when openDatabase returned a handle. A SQLiteException is swallowed and leaves
		// the field as it was, which is null on the call from onCreate.
		return database != null ? true : false;
	}

}
