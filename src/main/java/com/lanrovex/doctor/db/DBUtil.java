/*
 * Holds the shared constants for the area content provider. These are its authority, the three
 * table names, the match codes that AreaProvider's UriMatcher returns for them, the content URIs
 * built from authority and table, and the column names of each table.
 */
package com.lanrovex.doctor.db;

import android.net.Uri;

public class DBUtil {
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lanrovex.area";
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lanrovex.area";
	public final static String AUTOHORITY = "com.lanrovex.area";
	public final static String TABLE_CITY = "area_city";
	public final static String TABLE_PROVINCE = "area_province";
	public final static String TABLE_AREA = "area_district";

	/**
	 * The three codes must stay distinct, because AreaProvider switches on the value UriMatcher
	 * returns.
	 */
	public final static int CITY_ITEM = 1;
	public final static int PROVINCE_ITEM = 2;
	public final static int AREA_ITEM = 3;

	public final static Uri CONTENT_URI_CITY = Uri.parse("content://"
			+ AUTOHORITY + "/" + TABLE_CITY);

	public final static Uri CONTENT_URI_PROVINCE = Uri.parse("content://"
			+ AUTOHORITY + "/" + TABLE_PROVINCE);

	public final static Uri CONTENT_URI_AREA = Uri.parse("content://"
			+ AUTOHORITY + "/" + TABLE_AREA);

	// area_city
	public static final String ID = "id";
	public static final String CITY = "city";
	public static final String FATHER = "father";
	public static final String CITY_ID = "cityID";

	// area_province
	public static final String PROVINCE_ID = "id";
	public static final String PROVINCE_NAME = "province";
	public static final String PROVINCE_PROVINCE_ID = "provinceID";
	
	// area_district
	public static final String DISTRICT_ID = "id";
	public static final String DISTRICT_FATHER = "father";
	public static final String DISTRICT_AREA = "area";
	public static final String DISTRICT_AREAID = "areaID";


}
