/*
 * Hosts the main workbench screen: four bottom tabs swap fragments into one content container,
 * while an offscreen WebView loads a role-specific web page and exposes this activity to its
 * JavaScript as "me". The user role is read once from the "doctor_user" preferences in onCreate.
 * It decides which page is loaded, which localStorage auth key is written and which login
 * analytics event is sent. onCreate connects to RongIM first, then findView builds the WebView and
 * finds the tab views, and only then init wires listeners to those views. Back presses go through
 * a two-press exit guarded by a static flag that a timer resets.
 */
package com.lanrovex.doctor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.common.RongIMUtils;
import com.lanrovex.doctor.data.model.User;
import com.lanrovex.doctor.fragments.ConstactFatherFragment;
import com.lanrovex.doctor.fragments.DynamicFragment;
import com.lanrovex.doctor.fragments.NewsFragment;
import com.lanrovex.doctor.fragment.SettingFragment;
import com.network.HttpCaller;
import com.network.HttpManager;
import com.service.AppUpdateService;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WorkBenchActivity extends FragmentActivity {

	/**
	 * Also used as the tag for every fragment placed in the content container.
	 */
	protected static final String TAG = "WorkBenchActivity";
	private Context mContext;
	private RelativeLayout mNews;
	private RelativeLayout mConstact;
	private RelativeLayout mDeynaimic;
	private RelativeLayout mSetting;
	/**
	 * The tab currently shown; setButton disables it and re-enables the previously selected one.
	 */
	private View currentButton;

	/**
	 * Created in code and not attached to any layout in this class; it hosts the JavaScript bridge
	 * and receives the injected auth value.
	 */
	private WebView noticesWebView;
	/**
	 * Main-thread handler created in findView; it schedules the delayed auth injection and the
	 * RongIM reconnect retries.
	 */
	private Handler handler;
	/**
	 * Compared against Constants.USER_MODEL.DOCTOR and MASTER; any other value skips every
	 * role-specific branch, so no page is loaded and no analytics login event is sent.
	 */
	private int modelid;
	
	/**
	 * Kept across tab switches so the news tab reuses one instance, which the delayed getIMInfo
	 * call in init also uses.
	 */
	private NewsFragment newsFatherFragment;

	private AppUpdateService updateService;
	private SharedPreferences sp;

	/**
	 * fluchCache and cancelAllTasks are called on it before every tab switch.
	 */
	private HttpCaller caller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workbench);
		DoctorApplication.list.add(this);
		// Runs before the role is read and takes its token from a separate "doctor_acount"
		// preferences file.
		connectRongIM();
		mContext = this;
		sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
		modelid = sp.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		// findView must run before init, because init attaches listeners to the tab views found
		// there and clicks the news tab.
		findView();
		init();

		// Loads the face text data on a background thread so onCreate does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FaceConversionUtil.getInstace().getFileText(
						getApplication());
			}
		}).start();
		
		umengClientEvent();
	}
	
	/**
	 * Sends one login event whose single attribute is the user id concatenated directly with the
	 * stored name, so id "42" and name "ab" give "42ab". The event name and attribute key depend
	 * on the role.
	 */
	public void umengClientEvent() {
		HashMap<String, String> map1 = new HashMap<String, String>();
		if(modelid == Constants.USER_MODEL.DOCTOR){
			map1.put("DoctorLoginEventWithIDandNickName", sp.getString("user_id", "") + sp.getString("mDoctorName", "") );
			MobclickAgent.onEvent(this, "DoctorLoginEvent", map1);
			Log.i("2222", sp.getString("user_id", "") + sp.getString("mDoctorName", "") );
		}else if(modelid == Constants.USER_MODEL.MASTER){
			map1.put("CaseManageLoginEventWithIDandNickName", sp.getString("user_id", "") + sp.getString("mDoctorName", "") );
			MobclickAgent.onEvent(this, "CaseManageLoginEvent", map1);
			Log.i("2222", sp.getString("user_id", "") + sp.getString("mDoctorName", "") );
		}
		 
   }

	@Override
	public void onResume() {
		super.onResume();
		// Re-creates the RongCloudEvent singleton when it is missing, so the connect callback's
		// getInstance calls find one.
		if (RongCloudEvent.getInstance() == null)
			RongCloudEvent.init(this);
		// Paired with the onPause call for analytics session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Connects with the stored token, or with an empty string if none is stored. On success it
	 * fetches the server user info and registers listeners, ignoring any exception they throw. On
	 * error it calls itself again after 5000 ms, so retries repeat until a connect succeeds.
	 */
	public void connectRongIM() {
		try {
			String token = this.getSharedPreferences("doctor_acount", MODE_PRIVATE)
					.getString("token", "");
			RongIM.connect(token, new RongIMClient.ConnectCallback() {

				@Override
				public void onSuccess(String arg0) {
					Log.d("Connect:", "Login successfully.>>>>>>>>>>" + arg0);
					try {
						RongCloudEvent.getInstance().getServerUserInfo();
						RongCloudEvent.getInstance().setOtherListener();
						RongIMUtils.setConnectionStatusListener();
					} catch (Exception e) {
					}
				}

				@Override
				public void onError(RongIMClient.ConnectCallback.ErrorCode arg0) {
					Log.d("Connect:", "Login failed.");
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							connectRongIM();
						}
					}, 5000);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findView() {
		// The WebView exposes this activity as "me", so each @JavascriptInterface method below can
		// be called from the loaded page.
		noticesWebView = new WebView(this);
		noticesWebView.getSettings().setJavaScriptEnabled(true);
		noticesWebView.addJavascriptInterface(this, "me");
		noticesWebView.getSettings().setDomStorageEnabled(true);
		// 8 * 1024 * 1024 bytes, an 8 MB cap on the application cache.
		noticesWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		// 设置 Application Caches 缓存目录
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		noticesWebView.getSettings().setAppCachePath(appCachePath);
		// 开启Application Cache功能
		noticesWebView.getSettings().setAllowFileAccess(true);
		noticesWebView.getSettings().setAppCacheEnabled(true);
		noticesWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// Attaches the analytics JavaScript bridge to the same WebView.
		new MobclickAgentJSInterface(this, noticesWebView);
		if (modelid == Constants.USER_MODEL.DOCTOR) {
			noticesWebView.loadUrl(HttpManager.mTestHtmlApi
					+ "/doctor/index.html#/tab/me/visit");
		} else if (modelid == Constants.USER_MODEL.MASTER) {
			noticesWebView.loadUrl(HttpManager.mTestHtmlApi
					+ "/casemanager/index.html#/tab/me/doctors");
		}
		handler = new Handler();
		// After 3000 ms, writes the stored auth value into the page's localStorage under a
		// role-specific key. The page can also ask for it at any time through getAuth.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (modelid == Constants.USER_MODEL.DOCTOR) {
					noticesWebView
							.loadUrl("javascript:localStorage.setItem('doctor.auth', '"
									+ sp.getString("auth", "") + "')");
				} else if (modelid == Constants.USER_MODEL.MASTER) {
					noticesWebView
							.loadUrl("javascript:localStorage.setItem('casemanager.auth', '"
									+ sp.getString("auth", "") + "')");
				}
				

			}
		}, 3000);

		mNews = (RelativeLayout) findViewById(R.id.buttom_news);
		mConstact = (RelativeLayout) findViewById(R.id.buttom_constact);
		mDeynaimic = (RelativeLayout) findViewById(R.id.buttom_deynaimic);
		mSetting = (RelativeLayout) findViewById(R.id.buttom_setting);

	}
	
	/**
	 * Clears all of the page's localStorage, including the auth key written by findView and
	 * getAuth.
	 */
	public void clearJSCache(){
		noticesWebView.loadUrl("javascript:localStorage.clear()");
	}

	/**
	 * Switches tabs by simulating a click, so the fragment swap and button state match a real tap.
	 */
	public void onDesNumberClick() {
		mConstact.performClick();
	}

	public void onDoctorNumberClick() {
		mDeynaimic.performClick();
	}

	/**
	 * Switches to the settings tab and then opens WebViewActivity on top with index 1.
	 */
	public void onMyGoldClick() {
		mSetting.performClick();
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("index", 1);
		startActivity(intent);
	}

	/**
	 * 初始化
	 */
	private void init() {
		updateService = new AppUpdateService();
		caller = new HttpCaller(this);
		updateService.checkAppUpdate(this, true);

		mNews.setOnClickListener(newsOnClickListener);
		mConstact.setOnClickListener(constactOnClickListener);
		mDeynaimic.setOnClickListener(deynaimicOnClickListener);
		mSetting.setOnClickListener(settingOnClickListener);
		// Shows the news tab at start; the listeners above must already be set for this click to
		// do anything.
		mNews.performClick();
		Handler handler = new Handler();
		// After 3000 ms, asks the news fragment for IM info. The click above normally created it,
		// so the same instance is used; it is created here only if still null.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (newsFatherFragment == null) {
					newsFatherFragment = new NewsFragment();
				}
				newsFatherFragment.getIMInfo();
			}
		}, 3000);
	}

	/**
	 * 标记当前选中的底部按钮（禁用选中项，恢复之前的按钮）
	 * 
	 * @param view
	 */
	private void setButton(View view) {
		// Comparing ids keeps a re-clicked current tab disabled instead of enabling it first.
		if (currentButton != null) {
			if (currentButton.getId() != view.getId()) {
				currentButton.setEnabled(true);
			}
		}
		view.setEnabled(false);
		currentButton = view;
	}

	/**
	 * News reuses its cached fragment, while the other tabs build a new fragment on every switch.
	 */
	private View.OnClickListener newsOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			caller.fluchCache();
			caller.cancelAllTasks();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (newsFatherFragment == null) {
				newsFatherFragment = new NewsFragment();
			}
			ft.replace(R.id.fl_content, newsFatherFragment,
					TAG);
			ft.commit();

			setButton(view);
		}
	};

	
	private View.OnClickListener constactOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			caller.fluchCache();
			caller.cancelAllTasks();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// A new fragment each time, so its state is not kept between visits.
			ConstactFatherFragment constactFatherFragment = new ConstactFatherFragment();
			ft.replace(R.id.fl_content, constactFatherFragment, TAG);
			ft.commit();

			setButton(view);
		}
	};

	private View.OnClickListener deynaimicOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			caller.fluchCache();
			caller.cancelAllTasks();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			DynamicFragment dynamicFragment = new DynamicFragment();
			ft.replace(R.id.fl_content, dynamicFragment, TAG);
			ft.commit();

			setButton(view);
		}
	};

	private View.OnClickListener settingOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			caller.fluchCache();
			caller.cancelAllTasks();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Both roles get a SettingFragment; with any other role nothing is committed, but the
			// button state still changes.
			if(modelid == Constants.USER_MODEL.DOCTOR){
				SettingFragment settingFragment = new SettingFragment();
				ft.replace(R.id.fl_content, settingFragment, TAG);
				ft.commit();
			}else if(modelid == Constants.USER_MODEL.MASTER){
				SettingFragment helpsettingFragment = new SettingFragment();
				ft.replace(R.id.fl_content, helpsettingFragment, TAG);
				ft.commit();
			}
			setButton(view);
		}
	};

	/**
	 * 聊天页面
	 * 
	 * @param userId
	 * @param userName
	 */
	@JavascriptInterface
	public void startChat(String userId, String userName) {
		// Called from page JavaScript. It builds a private-conversation User with a fixed remark
		// and passes it serialized under "info".
		Intent intent = new Intent();
		intent.setClass(this, ChatMessageActivity.class);
		User info = new User();
		info.setId(userId);
		info.setName(userName);
		info.setRemark("患者");
		info.setType(RongIMClient.ConversationType.PRIVATE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Lets the page log an analytics event with a single key/value attribute.
	 */
	@JavascriptInterface
	public void umengLog(String id, String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		MobclickAgent.onEvent(this, id, map);
	}

	@JavascriptInterface
	public void viewHistory(String patientid) {
		// Page hook that opens the same patient case screen as startPatientCase.
		startPatientCase(patientid);
	}

	@JavascriptInterface
	public void getAuth() {
		// JavaScript bridge methods are called off the UI thread, so the WebView load is posted
		// with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (modelid == Constants.USER_MODEL.DOCTOR) {
					noticesWebView
							.loadUrl("javascript:localStorage.setItem('doctor.auth', '"
									+ sp.getString("auth", "") + "')");
				} else if (modelid == Constants.USER_MODEL.MASTER) {
					noticesWebView
							.loadUrl("javascript:localStorage.setItem('casemanager.auth', '"
									+ sp.getString("auth", "") + "')");
				}
			}
		});
	}

	/**
	 * Its failure callbacks ignore errors, and success only defers to the base class.
	 */
	JsonHttpResponseHandler meAutoMessageHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
		}

		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
		}

		@Override
		public void onFailure(Throwable error,String content) {
		}
	};

	public void startPatientCase(String patientid) {
		Intent intent = new Intent();
		intent.setClass(this, PatientCaseActivity.class);
		// PatientCaseActivity reads the id from the "patientid" extra.
		intent.putExtra("patientid", patientid);
		startActivity(intent);
	}

	/**
	 * Static, so it is shared by all instances; it stays true for 2000 ms after the first back
	 * press.
	 */
	private static Boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}

	/**
	 * The first press sets the flag and shows a toast, and a Timer clears the flag after 2000 ms.
	 * A second press before then finishes the activity.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出爱肝一生", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
		}
	}

}
