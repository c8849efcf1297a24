/*
 * Queries one level of regions from a content provider, lists their names and returns the tapped
 * row's id and name to the caller. onCreate does all the work: it picks the URI and columns from
 * the tag, fills two parallel lists from the cursor, then binds the names to a plain ListView
 * built in code.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrovex.doctor.db.DBUtil;

import java.util.ArrayList;

/** Region picker over the area provider: extra "tag" 100 province / 101 city / 102 district, "father" the parent id; answers result 200/300/400 with "id" and "name". */
public class SelectedAddressActivity extends Activity {

	/**
	 * Parallel to names: index i in both lists comes from the same cursor row, which is how a
	 * tapped position maps back to its id.
	 */
	private final ArrayList<String> ids = new ArrayList<String>();
	private final ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int tag = getIntent().getIntExtra("tag", 100);
		String father = getIntent().getStringExtra("father");
		// Any tag other than 100 or 101 falls through to the district table, so an unknown tag is
		// handled like 102.
		Uri uri = tag == 100 ? DBUtil.CONTENT_URI_PROVINCE : tag == 101 ? DBUtil.CONTENT_URI_CITY : DBUtil.CONTENT_URI_AREA;
		String idColumn = tag == 100 ? DBUtil.PROVINCE_PROVINCE_ID : tag == 101 ? DBUtil.CITY_ID : DBUtil.DISTRICT_AREAID;
		String nameColumn = tag == 100 ? DBUtil.PROVINCE_NAME : tag == 101 ? DBUtil.CITY : DBUtil.DISTRICT_AREA;
		// Provinces are queried unfiltered, while cities and districts are filtered by the parent
		// id; String.valueOf turns a missing father extra into the text "null" rather than a null
		// argument.
		Cursor c = tag == 100 ? getContentResolver().query(uri, null, null, null, null)
				: getContentResolver().query(uri, null, DBUtil.FATHER + "=?", new String[] { String.valueOf(father) }, null);
		// A null cursor leaves both lists empty, so the screen shows an empty list.
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getString(c.getColumnIndex(idColumn)));
				names.add(c.getString(c.getColumnIndex(nameColumn)));
			}
			c.close();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result code follows the tag: 100 gives 200, 101 gives 300 and anything else
				// gives 400, so tapping a city row (tag 101) returns 300.
				setResult(tag == 100 ? 200 : tag == 101 ? 300 : 400,
						new Intent().putExtra("id", ids.get(position)).putExtra("name", names.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
