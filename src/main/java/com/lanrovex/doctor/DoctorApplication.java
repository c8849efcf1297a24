/*
 * Sets up the image loader when the app starts and keeps process-wide static state: the open
 * activities, a token, a JSON array, a head path and chat conversations. exitLogin uses the
 * activity list to close screens after it marks the user logged out and opens the login screen.
 */
package com.lanrovex.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.Util.UIUtils;
import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The app's Application object under its second name; DoctorApp extends it, so both names share one list, token and exitLogin. */
public class DoctorApplication extends Application {

	public static List<Activity> list = new ArrayList<Activity>();

	public static String token = "";

	public static JSONArray arr;

	public static String headPath = "";

	public static List<RongIMClient.Conversation> chats = new ArrayList<RongIMClient.Conversation>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public int getAcount() {
		// The private "doctor_user" preferences come first. ValueStorage's "modelid" is used only
		// when that key is absent, and -1 only when neither has it.
		return getSharedPreferences("doctor_user", MODE_PRIVATE).getInt("modelid", ValueStorage.getInt("modelid", -1));
	}

	@SuppressLint("NewApi")
	public static void exitLogin(Context context) {
		ValueStorage.put("isLogin", false);
		UIUtils.startActivity(context, LoginDoctorActivity.class);
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().disconnect(false);
		}
		// Finishes each listed activity that is not yet destroyed. isDestroyed needs API 17, which
		// is why the NewApi warning is suppressed.
		for (Activity ac : list) {
			if (!ac.equals(LoginDoctorActivity.class) && !ac.isDestroyed()) {
				ac.finish();
			}
		}
	}
}
