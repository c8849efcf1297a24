/*
 * Downloads the image named by the photoUri extra on a background thread and shows it, with a back
 * button and analytics hooks on resume and pause.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.URL;

public class PhotoDetailActivity extends Activity {

	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_detail);
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("查看图片");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		mImageView = (ImageView) findViewById(R.id.image);
		// getExtras() is dereferenced directly, so the activity must be started with a bundle that
		// holds photoUri.
		final String photoUri = getIntent().getExtras().getString("photoUri");
		new Thread() {
			@Override
			public void run() {
				try {
					// The network read runs off the main thread, because Android does not allow
					// network I/O on the UI thread.
					InputStream in = new URL(photoUri).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// The bitmap is posted back to the UI thread because views may only be touched
					// there; a null decode result leaves the image empty.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// Any failure, such as a malformed URL or a network error, is only printed,
					// and the image stays empty.
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onMyBackButtonClick(View v) {
		finish();
	}
}
