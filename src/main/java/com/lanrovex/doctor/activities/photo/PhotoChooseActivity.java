/*
 * Opens the system image picker at once and, on return, resolves the picked URI to a file path
 * before closing.
 */
package com.lanrovex.doctor.activities.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lanrovex.doctor.DoctorApplication;

/** Album picker: hands the chosen image's file path to DoctorApplication.headPath and closes. */
public class PhotoChooseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request code 1 is never checked in onActivityResult, because this is the only request
		// the activity starts.
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// The URI's own path is the fallback when the media store query gives no cursor, no
			// row or a null data column.
			String path = uri.getPath();
			Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null) {
				if (c.moveToFirst() && c.getString(0) != null) {
					path = c.getString(0);
				}
				c.close();
			}
			DoctorApplication.headPath = path;
		}
		// Also finishes on cancel or empty data, and in that case headPath is left unchanged.
		finish();
	}
}
