/*
 * Displays a swipeable gallery of images given as URLs in the "pics" intent extra, opening on the
 * page at index "pic_num". onCreate inflates one page per URL up front and keeps each page view
 * and its ImageView at the same index in views and images. NewsAsyncTask downloads the images off
 * the UI thread. onPostExecute then scales each bitmap to the screen, adds the pages to pageview
 * in URL order and only then attaches mPagerAdapter, so the pager stays empty and the loading text
 * stays visible until every download has ended.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ViewPicActivity extends Activity {
	private ViewPager viewPager;
	private ImageView img_pic;
	private ArrayList<View> pageview;
	private ArrayList<String> pics;
	private ImageView[] images;
	private View[] views;
	private int pic_num;
	private TextView loading;
	private int maxwidth;
	private int maxheight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		loading = (TextView) findViewById(R.id.text_loading);
		loading.setVisibility(View.VISIBLE);
		Intent inte = this.getIntent();
		pic_num = inte.getIntExtra("pic_num", 0);
		pics = inte.getStringArrayListExtra("pics");
		images = new ImageView[pics.size()];
		views = new View[pics.size()];
		pageview = new ArrayList<View>();// 页面数组

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen size in pixels. onPostExecute uses it as the target width for landscape and
		// square images and as the target height for portrait ones.
		maxwidth = wm.getDefaultDisplay().getWidth();
		maxheight = wm.getDefaultDisplay().getHeight();

		if (pics != null) {
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < pics.size(); i++) {
				View view = inflater.inflate(R.layout.picitem, null);
				img_pic = (ImageView) view.findViewById(R.id.img_pic);
				images[i] = img_pic;
				views[i] = view;
			}
			new NewsAsyncTask().execute("");

		}
	}

	/**
	 * Downloads one URL at a time. The result array is sized to pics when the task is created and
	 * keeps index i for pics.get(i), with null where a download or decode failed.
	 */
	private class NewsAsyncTask extends AsyncTask<String, Integer, Bitmap[]> {
		Bitmap[] bitmaps = new Bitmap[pics.size()];

		@Override
		protected Bitmap[] doInBackground(String... params) {
			try {
				for (int i = 0; i < pics.size(); i++) {
					HttpURLConnection connection = null;
					// Each image has its own try, so one bad URL leaves a null slot and the loop
					// moves on. The finally block disconnects whether or not decoding succeeded.
					try {
						URL url = new URL(pics.get(i));
						connection = (HttpURLConnection) url
								.openConnection();
						connection.setDoInput(true);
						connection.connect();
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888,
						// halving the memory for each decoded image.
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						InputStream inputStream = connection.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
								null, opt);
						inputStream.close();
						bitmaps[i] = bitmap;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmaps;
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			for (int i = 0; i < result.length; i++) {
				// A picture that failed to load keeps its page, left empty.
				if (result[i] == null) {
					pageview.add(views[i]);
					continue;
				}
				int width = result[i].getWidth();
				int height = result[i].getHeight();
				int newWidth = 0;
				int newHeight = 0;
				// Scales so the longer side fills the screen: landscape to screen width, portrait
				// to screen height, square to width by width. Example: an 800x600 image on a
				// 1080-wide screen gets newWidth 1080 and newHeight 600*1080/800 = 810, a scale of
				// 1.35 on both axes. Integer division truncates, so the two scales can differ
				// slightly.
				if (width > height) {
					newWidth = maxwidth;
					newHeight = (height * newWidth) / width;
				} else if (width < height) {
					newHeight = maxheight;
					newWidth = (newHeight * width) / height;
				} else if (width == height) {
					newWidth = maxwidth;
					newHeight = maxwidth;
				}
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap newbm = Bitmap.createBitmap(result[i], 0, 0, width,
						height, matrix, true);
				// createBitmap can return the source itself when no scaling is needed, so the
				// original is recycled only when a new bitmap was made.
				if (newbm != result[i]) {
					result[i].recycle();
				}
				images[i].setImageBitmap(newbm);
				pageview.add(views[i]);
			}
			// The adapter is set only after pageview is complete. Failed pages are still added, so
			// index pic_num points at the same picture as in pics.
			viewPager.setAdapter(mPagerAdapter);
			viewPager.setCurrentItem(pic_num);
		}

	}

	// 填充ViewPager的数据适配器
	PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pageview.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so a page matches its key
			// by identity.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageview.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageview.get(arg1));
			return pageview.get(arg1);
		}
	};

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

}
