/*
 * Shows the logged-in user's profile from UserInfo.loginUser and lets the user replace the avatar
 * with a camera shot or a gallery pick. Each resume fills the text rows, and a worker thread looks
 * up the province, city and district names for the address line. A new picture is drawn as a round
 * avatar and sets isSave to false. Leaving then goes through check(), which asks whether to upload
 * the picture with the rest of the profile. A successful upload stores the local file as the
 * avatar. Edits to title, unit, address and introduction happen in separate editor activities.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activities.photo.PhotoChooseActivity;
import com.lanrovex.doctor.data.model.UserInfo;
import com.lanrovex.doctor.db.DBUtil;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.lanrovex.doctor.utils.FileUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ImageUtil;
import com.gartenix.lib.util.L;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的信息界面
 * 
 */
public class MyInfoActivity extends BaseActivity {
	@ViewInject(R.id.btn_back)
	private ImageView mBackView;
	// 工作
	@ViewInject(R.id.tv_work)
	private TextView tvWork;
	// 单位
	@ViewInject(R.id.tv_danwei)
	private TextView tvDanWei;
	// 签名
	@ViewInject(R.id.tv_detail)
	private TextView tvDetail;
	// 电话
	@ViewInject(R.id.tv_phone)
	private TextView tvPhone;
	// 昵称
	@ViewInject(R.id.tv_nickname)
	private TextView tvNickName;
	// 地址
	@ViewInject(R.id.tv_address)
	private TextView tvAddress;
	// 头像
	@ViewInject(R.id.my_pic)
	private ImageView my_pic;

	/**
	 * Built once in onCreate and shared by every avatar load: memory and disc caching, a 100 ms
	 * fade-in, and the launcher icon for an empty URI.
	 */
	private DisplayImageOptions options;
	// 判断头像是否保存了
	private boolean isSave = true;
	// 头像地址
	private String headPath = "";
	/**
	 * Shared by the stored avatar URL, a gallery pick and a camera shot; it only turns the loaded
	 * bitmap into the round avatar and never touches isSave or headPath.
	 */
	private ImageLoadingListener imgLoaderListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// A failed load leaves whatever my_pic already shows.
			Log.e("ddddd", "失败了");
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				final Bitmap loadedImage) {
			L.d("mAvatar.getMeasuredHeight():" + my_pic.getMeasuredHeight());
			// If my_pic has not been measured yet, the result is dropped and the view keeps its
			// previous image.
			if (loadedImage != null && my_pic.getMeasuredHeight() > 0) {
				// Forces a square the size of the view's height, e.g. a 640x480 photo into a
				// 120-pixel-high view becomes 120x120, so the aspect ratio is not kept.
				Bitmap btm = Bitmap.createScaledBitmap(loadedImage,
						my_pic.getMeasuredHeight(), my_pic.getMeasuredHeight(),
						false);
				// The radius is half the scaled width, 60 for a 120x120 square, so the border
				// circle fills the square.
				Bitmap roundBitmap = ImageUtil.toRoundBitmapWitchBord(btm,
						btm.getWidth() / 2, Color.WHITE);
				// btm is only an intermediate step toward the round bitmap. When no scaling was
				// needed it is loadedImage itself, which the memory cache still holds.
				if (btm != loadedImage)
					btm.recycle();
				my_pic.setImageBitmap(null);
				my_pic.setImageBitmap(roundBitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);

		ViewUtils.inject(this);

		// Android Universal Image Loader(下载图片的第3方库)
		// 载入默认背景
		// 配置画像载入和显示选项
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new FadeInBitmapDisplayer(100))
				.build();

		// The 20 ms delay lets a layout pass run first, because the listener needs a measured
		// my_pic height to draw anything.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// With no stored avatar nothing is loaded, and the layout's own image stays.
				if (UserInfo.loginUser.avatar != null
						&& !UserInfo.loginUser.avatar.equals("")) {
					ImageLoader.getInstance().loadImage(
							UserInfo.loginUser.avatar, options,
							imgLoaderListener);
				}
			}
		}, 20);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 其余部分数据加载
		if (!DoctorApplication.headPath.equals("")) {
			// A non-empty static headPath is taken as a newly picked file. Clearing it right away
			// means a later resume does not load the same pick again.
			headPath = DoctorApplication.headPath;
			DoctorApplication.headPath = "";
			isSave = false;
			ImageLoader.getInstance().loadImage("file://" + headPath, options,
					imgLoaderListener);
		}

		// Runs on every resume, so profile values changed while another screen was on top show up
		// on return.
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		tvNickName.setText(UserInfo.loginUser.realname);
		tvDanWei.setText(UserInfo.loginUser.unit_name);
		tvDetail.setText(UserInfo.loginUser.introduce);
		tvWork.setText(UserInfo.loginUser.title);
		tvPhone.setText(UserInfo.loginUser.mobile);

		// The three lookups go through the ContentResolver on a worker thread, and only the final
		// setText goes back to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Cursor cursor = getContentResolver().query(
						DBUtil.CONTENT_URI_PROVINCE, null, "provinceID=?",
						new String[] { UserInfo.loginUser.province }, null);

				Cursor cursor_shi = getContentResolver().query(
						DBUtil.CONTENT_URI_CITY, null, "cityID=?",
						new String[] { UserInfo.loginUser.city }, null);

				Cursor cursor_xian = getContentResolver().query(
						DBUtil.CONTENT_URI_AREA, null, "areaID=?",
						new String[] { UserInfo.loginUser.district }, null);

				// If several rows match, the last one wins. If none match, the field keeps the
				// value it had before.
				if (cursor != null && cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						LogUtils.d(cursor.getString(cursor
								.getColumnIndex("province")));
						sheng = cursor.getString(cursor
								.getColumnIndex("province"));
					}
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				if (cursor_shi != null && cursor_shi.getCount() != 0) {
					while (cursor_shi.moveToNext()) {
						LogUtils.d(cursor_shi.getString(cursor_shi
								.getColumnIndex("city")));
						shi = cursor_shi.getString(cursor_shi
								.getColumnIndex("city"));
					}
				}
				if (cursor_shi != null && !cursor_shi.isClosed()) {
					cursor_shi.close();
				}

				if (cursor_xian != null && cursor_xian.getCount() != 0) {
					while (cursor_xian.moveToNext()) {
						LogUtils.d(cursor_xian.getString(cursor_xian
								.getColumnIndex("area")));
						xian = cursor_xian.getString(cursor_xian
								.getColumnIndex("area"));
					}
				}
				if (cursor_xian != null && !cursor_xian.isClosed()) {
					cursor_xian.close();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The address reads province, then city, then district, then the free-text
						// street address, joined with no separators.
						tvAddress.setText(sheng + shi + xian
								+ UserInfo.loginUser.address);
					}
				});
			}
		}).start();
	}

	/**
	 * Written by the worker thread in initData and read on the UI thread for the address label and
	 * the address editor's extras. They hold whatever the last lookup found.
	 */
	private String sheng;
	private String shi;
	private String xian;

	/**
	 * The ids listed in the annotation decide which views reach this method; the switch then
	 * decides what each click does.
	 */
	@OnClick({ R.id.btn_back, R.id.my_pic, R.id.work_layout, R.id.danwei_layout, R.id.address_layout,
			R.id.detail_layout, R.id.nickname_layout, R.id.phone_layout })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			check();
			break;
		case R.id.my_pic:
			// The popup shows itself from its constructor, so no reference to it is kept.
			new PopupWindows(this, my_pic, my_pic);
			break;
		case R.id.work_layout:
			startActivity(new Intent(this, EditTitleActivity.class));
			break;
		case R.id.danwei_layout:
			startActivity(new Intent(this, EditUnitActivity.class));
			break;
		case R.id.address_layout:
			// The address editor gets the looked-up names, which may still be unset if the worker
			// thread has not finished.
			Intent intent = new Intent(this, EditAddressActivity.class);
			intent.putExtra("sheng", sheng);
			intent.putExtra("shi", shi);
			intent.putExtra("xian", xian);
			startActivity(intent);
			break;
		case R.id.detail_layout:
			startActivity(new Intent(this, EditDetailActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after every finish, including the ones from check() and from a successful
		// upload.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Request code for the camera intent.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	private String path = "";

	/**
	 * Creates an empty timestamped JPEG under a photo folder on external storage and asks the
	 * camera app to write its shot there. path keeps the file for onActivityResult. If the file
	 * cannot be created, a toast is shown and no camera is started.
	 */
	public void photo() {

		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// 获得外部储存设备的第一个储存设备目录位置把图片存到SDCARD
		String saveDic = Environment.getExternalStorageDirectory() + "/photo/";
		// 获得一个File_dir
		File dir = new File(saveDic);
		// mkdir creates only the last folder level.
		if (!dir.exists()) {// 若文件夹不存在，则创建
			dir.mkdir();// 创建文件夹
		}
		// 创建cameraFile
		File cameraFile = new File(saveDic, String.valueOf(System
				.currentTimeMillis()) + ".jpg");
		if (cameraFile.exists()) {
			cameraFile.delete();
		}

		try {
			cameraFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
			return;

		}
		// Must be set before the camera starts, because onActivityResult reads path to process the
		// shot.
		path = cameraFile.getPath();
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(cameraFile));

		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	/**
	 * 拍照完成后处理图片并显示为新头像
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked. Any other result, such as a cancelled shot, changes
		// nothing.
		switch (resultCode) {
		case Activity.RESULT_OK:
			try {
				// Sets headPath to the upright copy before throwing any IOException from reading
				// it. If it fails earlier, the load below uses the previous headPath.
				revitionImageSize(this, path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Marks the avatar as unsaved so that leaving asks about the upload.
			isSave = false;
			ImageLoader.getInstance().loadImage("file://" + headPath, options,
					imgLoaderListener);
			break;

		default:
			break;
		}
	}

	/**
	 * First gets an upright copy of the image at path from FileUtils.newImagePath and stores that
	 * copy's path in headPath. It then reads the copy's dimensions and decodes the file at path
	 * with a power-of-two inSampleSize that brings both sides to at most 500 pixels.
	 */
	public Bitmap revitionImageSize(Context context, String path)
			throws IOException {
		// --------------先将方向转正，得到一个新的图片--------------
		// 方向信息在旋转的图片上被丢失，所以要生成新的图片
		String mRotaedImagePath = Environment.getExternalStorageDirectory()
				.toString()
				+ File.separator
				+ "lanrovex"
				+ File.separator
				+ "RotaedImages" + File.separator;
		FileUtils.createFileDir(mRotaedImagePath);
		String mRealAlbumImagePath = FileUtils.newImagePath(context, path,
				mRotaedImagePath);
		headPath = mRealAlbumImagePath;
		// --------------再将方向转正后的图片进行缩放--------------
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				new File(mRealAlbumImagePath)));

		int height = 500; // 定义高宽设置图片大小
		int width = 500;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true; // 只解析图片边沿，获取宽高
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// 计算缩放比
		int i = 0;
		// Finds the smallest shift that fits both sides. For 3000x2000: shift 1 gives 1500, shift
		// 2 gives 750, shift 3 gives 375x250, so i is 3.
		while (true) {
			if ((options.outWidth >> i <= width)
					&& (options.outHeight >> i <= height)) {
				break;
			}
			i += 1;
		}
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		// 2 to the power of i, e.g. 8 for i = 3, so each decoded side is an eighth.
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/**
	 * 旋转图片 使图片保持正确的方向。
	 * 
	 * @param bm
	 *            原始图片
	 * @param orientationDegree
	 *            旋转角度，可正可负
	 * @return 旋转后的图片
	 */
	public static Bitmap adjustPhotoRotation(Bitmap bm,
			final int orientationDegree) {

		// Rotates about the bitmap's centre by the signed degree value.
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);
		Bitmap bitmap = null;
		// Returns null if the rotated copy does not fit in memory, so callers must handle a null
		// result.
		try {
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);
		} catch (OutOfMemoryError ex) {

		}
		return bitmap;
	}

	/**
	 * Builds a circular copy of bitmap at my_pic's current height. Called before layout, that
	 * height is 0.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int r = my_pic.getHeight();
		Bitmap backgroundBmp = Bitmap.createBitmap(r, r,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, r, r);
		// A corner radius of half the side turns the square into a circle, e.g. a 120-pixel side
		// with radius 60.
		canvas.drawRoundRect(rect, r / 2, r / 2, paint);
		// SRC_IN keeps the photo's pixels only where the circle was painted and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);
		return backgroundBmp;
	}

	/**
	 * 选择图片的弹出框
	 * 
	 */
	public class PopupWindows extends PopupWindow {

		/**
		 * Inflates the chooser sheet and shows it from the bottom of the window anchored to iv.
		 * The camera, gallery and cancel buttons each dismiss it after acting.
		 */
		public PopupWindows(Context mContext, View parent, ImageView iv) {

			View view = View.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			// Fills the screen and is focusable and outside-touchable, so a tap outside the sheet
			// or the back key closes it.
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(iv, Gravity.BOTTOM, 0, 0);
			update();

			Button btnCamera = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			btnCamera.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					photo();
					dismiss();
				}
			});
			Button btnPhoto = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			// The gallery screen returns its choice through DoctorApplication.headPath, which
			// onResume reads.
			btnPhoto.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(MyInfoActivity.this,
							PhotoChooseActivity.class);
					startActivity(intent);
					dismiss();
				}
			});
			Button btnCancel = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	// 退出时查看用户是否要保存
	private void check() {
		// isSave is true until a new picture has been loaded, so an untouched screen closes at
		// once.
		if (isSave) {
			finish();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(
					"福瑞汇").setMessage("\r\n是否保存头像？\r\n");
			// Cancel leaves without uploading, and the new picture is not recorded as the avatar.
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

			dialog.setPositiveButton("保存",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The auth token comes from the doctor_user preferences, with an empty
							// string if none is stored.
							SharedPreferences sp = getSharedPreferences(
									"doctor_user", Context.MODE_PRIVATE);
							String auth = sp.getString("auth", "");
							// Sends the new avatar file along with the current unit, title, region
							// codes, address and introduction. The dialog closes, but the screen
							// stays open until mRespondHandler reacts.
							HttpRequestAPI.updateUserInfo(headPath,
									UserInfo.loginUser.unit + "",
									UserInfo.loginUser.title,
									UserInfo.loginUser.province,
									UserInfo.loginUser.city,
									UserInfo.loginUser.district,
									UserInfo.loginUser.address,
									UserInfo.loginUser.introduce, auth,
									mRespondHandler);

						}
					}).show();
		}
	}

	/**
	 * Handles the reply to the profile update sent from check().
	 */
	JsonHttpResponseHandler mRespondHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			L.d(response.toString());
			try {
				if (response.getString("status").equals("ok")) {
					// Stores the local file URI as the avatar, so the next onCreate loads the
					// picture from disk.
					UserInfo.loginUser.avatar = "file://" + headPath;
					UserInfo.saveUser();
					Toast.makeText(MyInfoActivity.this,
							R.string.modified_success, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					// On any status other than ok, or on failure, the screen stays open with
					// isSave still false, so a later exit asks again.
					Toast.makeText(MyInfoActivity.this, R.string.modified_fail,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(MyInfoActivity.this, R.string.modified_fail,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.d("ttttttttttttttt", errorResponse.toString() + "");
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(MyInfoActivity.this, R.string.modified_fail,
					Toast.LENGTH_SHORT).show();
			L.d(content.toString());
		}

	};

	/**
	 * Back goes through the same save prompt as the back button.
	 */
	@Override
	public void onBackPressed() {
		check();
	}
}
