/*
 * Application subclass that, at process start, initializes logging, build and display helpers,
 * storage, the RongIM chat client, emoji data and an HTTP caller. It keeps process-wide static
 * state such as the context, conversation lists and user info maps. As an uncaught exception
 * handler it closes open activities, relaunches the welcome screen and kills the process.
 */
package com.lanrovex.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.Util.UIUtils;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.WelcomeActivity;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;
import com.network.HttpCaller;
import com.gartenix.lib.util.BuildUtil;
import com.gartenix.lib.util.DisplayUtil;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaWebView;

public class DoctorApp extends DoctorApplication implements
		Thread.UncaughtExceptionHandler {

	public static final String DOCTOR = "doctor";

	public static Context context;
	public static DoctorApp app = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static context and app are set before the library inits so that code run during them
		// can already reach them.
		context = getApplicationContext();
		app = this;
		L.disableDebug();
		BuildUtil.init(this);
		DisplayUtil.init(this);
		ValueStorage.init(this);
		RongIM.init(this);
		RongCloudEvent.init(this);
		FaceConversionUtil.getInstace().getFileText(this);
		// caller stays null until this line runs, so static users must not read it earlier.
		caller = new HttpCaller(this);
	}

	public static HttpCaller caller;

	public static List<String> chats_id = new ArrayList<String>();
	public static List<Conversation> chats = new ArrayList<Conversation>();
	public static List<Conversation> default_chats = new ArrayList<Conversation>();

	public static HashMap<String, UserIMInfo> info = new HashMap<String, UserIMInfo>();
	public static HashMap<String, UserIMInfo> default_info = new HashMap<String, UserIMInfo>();
	public static HashMap<String, UserIMInfo> unuse_info = new HashMap<String, UserIMInfo>();

	public static CordovaWebView webView = null;

	public static boolean isCleanMessage = false;

	/**
	 * 异常时关闭所有页面，重新打开欢迎页并结束进程
	 */
	@SuppressLint("NewApi")
	@Override
	public void uncaughtException(Thread arg0, Throwable arg1) {
		// isDestroyed needs API 17, hence the NewApi suppression; activities that are already
		// destroyed are skipped.
		for (Activity ac : list) {
			if (!ac.isDestroyed()) {
				ac.finish();
			}
		}
		Intent intent = new Intent(this, WelcomeActivity.class);
		// NEW_TASK is required to start an activity from the application context; killing the
		// process afterwards discards all static state.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
