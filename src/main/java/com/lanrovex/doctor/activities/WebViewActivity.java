/*
 * Shows one page of the app's web content in a WebView, choosing the URL from the "index" intent
 * extra and loading it on every resume. The WebView stays hidden until a page finishes loading.
 * NoticesWebViewClient keeps navigation inside the WebView, shows a loading dialog for each page
 * and maps the back key to web history. The activity itself is exposed to page scripts as
 * "Device". Its methods open RongCloud private or group chats, close the screen, send Umeng
 * events, and copy the stored auth token into localStorage when the page has the same origin as
 * HttpManager.mTestHtmlApi.
 */
package com.lanrovex.doctor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.data.model.User;
import com.network.HttpManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {

	private WebView noticesWebView = null;
	private String loadURL = "";
	private int currentIndex = 0;
	private Dialog dialog = null;
	private SharedPreferences sp;
	private int modelid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		initView();

	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initView() {
		noticesWebView = (WebView) findViewById(R.id.notices_webview);
		noticesWebView.setVisibility(View.GONE);
		noticesWebView.getSettings().setJavaScriptEnabled(true);
		noticesWebView.setWebViewClient(new NoticesWebViewClient());
		/** 设置Device信息到WebView **/
		noticesWebView.addJavascriptInterface(this, "Device");
		noticesWebView.getSettings().setDomStorageEnabled(true);
		noticesWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 缓存最多可以有8M
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		noticesWebView.getSettings().setAppCachePath(appCachePath);
		noticesWebView.getSettings().setAllowFileAccess(true);
		noticesWebView.getSettings().setAppCacheEnabled(true);
		// 设置缓存模式
		noticesWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		new MobclickAgentJSInterface(this, noticesWebView);

		sp = getSharedPreferences("doctor_user", Context.MODE_PRIVATE);
		// modelid is read once here. It selects the qa page for index 4 and the localStorage key
		// in getAuth.
		modelid = sp.getInt("modelid", Constants.USER_MODEL.DOCTOR);
	}

	private void initData() {

		// Because this runs in onResume, the page reloads each time the activity returns to the
		// front, and the URL follows the current intent's index.
		currentIndex = getIntent().getIntExtra("index", 0);

		// The index selects the page. 0 to 3 open doctor pages. 4 opens the qa page, on the
		// casemanager site for MASTER. 5 opens a fixed external address. 8 to 11 open casemanager
		// pages, with 9 and 10 going to the same doctors page. 241 builds a URL from the "uri"
		// extra. Any other index leaves loadURL as it was, which is the empty string on the first
		// resume.
		if (currentIndex == 0) {

			loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/me/doctor-info";

		} else if (currentIndex == 1) {

			loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/me/earning";

		} else if (currentIndex == 2) {

			loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/me/visit";

		} else if (currentIndex == 3) {

			loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/me/casemanager";

		} else if (currentIndex == 4) {
			if( modelid == Constants.USER_MODEL.MASTER ){
				loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/me/qa";
			}else{
				loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/me/qa";
			}
		} else if (currentIndex == 5) {

			loadURL = "http://www.wenjuan.com/s/3am6ri/";

		} else if (currentIndex == 8) {// 经理个人资料

			loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/me/info";

		} else if (currentIndex == 9) {// 联系医生
			loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/me/doctors";
		} else if (currentIndex == 10) {// 医生列表
			loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/me/doctors";
		} else if (currentIndex == 11) {// 经理收入信息
			loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/me/earning";

		} else if (currentIndex == 241) {
			try {
				String mUserId = sp.getString("user_id", "");
				// "uid=" is appended directly, so the uri extra must already end with its query
				// separator. Example: a uri of "page?" becomes "page?uid=42" for user id 42.
				loadURL = getIntent().getStringExtra("uri") + "uid=" + mUserId;
			} catch (Exception ex) {
				loadURL = "";
			}

		}

		// Without a network only a toast is shown and nothing loads, so the WebView stays hidden.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(this, getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
		} else {
			noticesWebView.loadUrl(loadURL);
		}

	}

	class NoticesWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("furuiweb", "test-----------" + description);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			final WebView _view = view;
			L.d("");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_view.loadUrl(url);
				}
			});
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The previous dialog is dismissed first, so redirects that start several pages in a
			// row leave only one dialog open and referenced.
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				dialog = ToastUtils.showToastDialogNoClose(WebViewActivity.this, "正在加载，请稍后！", ToastUtils.TOAST_LOADING, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (dialog != null) {
				dialog.dismiss();
			}
			// The WebView first becomes visible here and stays visible for later pages.
			noticesWebView.setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

			boolean returnValue = false;
			// Back steps through web history while there is any. Otherwise the event goes to the
			// default handling.
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					&& view.canGoBack()) {
				view.goBack();
				returnValue = true;
			} else {
				returnValue = super.shouldOverrideKeyEvent(view, event);
			}
			return returnValue;
		}

	}

	/** RongCloud单聊 **/
	@android.webkit.JavascriptInterface
	public void startChat(String userId, String userName) {
		// Opens ChatMessageActivity with a Serializable User under "info" marked as a private
		// conversation. startGroupChat builds the same extra with the GROUP type.
		Intent intent = new Intent();
		intent.setClass(this, ChatMessageActivity.class);
		User info = new User();
		info.setId(userId);
		info.setName(userName);
		info.setType(RongIMClient.ConversationType.PRIVATE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** RongCloud群聊 **/
	@android.webkit.JavascriptInterface
	public void startGroupChat(String userId, String userName) {
		Intent intent = new Intent();
		intent.setClass(this, ChatMessageActivity.class);
		User info = new User();
		info.setId(userId);
		info.setName(userName);
		info.setType(RongIMClient.ConversationType.GROUP);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	// 把auth写入页面的localStorage
	@android.webkit.JavascriptInterface
	public void getAuth(){
		// Bridge calls arrive off the UI thread, but WebView methods must run on it, so the origin
		// check and the injection are posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The token is written only when the current page has the same scheme, host and
				// port as HttpManager.mTestHtmlApi. Pages on any other origin get nothing.
				if (!isAppHtmlPage(noticesWebView.getUrl())) {
					return;
				}
				if( modelid == Constants.USER_MODEL.DOCTOR ){
					// The token goes inside single quotes in the script, under doctor.auth or
					// casemanager.auth depending on the model. Any other model writes nothing.
					noticesWebView.loadUrl("javascript:localStorage.setItem('doctor.auth', '" + sp.getString("auth", "") + "')") ;
				} else if( modelid == Constants.USER_MODEL.MASTER ){
					noticesWebView.loadUrl("javascript:localStorage.setItem('casemanager.auth', '" + sp.getString("auth", "") + "')") ;
				}
			}
		});
	}

	private boolean isAppHtmlPage(String url) {
		if (url == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri base = Uri.parse(HttpManager.mTestHtmlApi);
		// Uri.getPort returns -1 when no port is written in the URL, so a URL with an explicit
		// port does not match the same address written without one.
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
				&& page.getPort() == base.getPort();
	}
	
	@android.webkit.JavascriptInterface
	public void historyBack(){
		// Lets the page close this activity.
		finish();
	}
	
	
	/**
	 * 友盟自定义事件统计
	 * */
	@android.webkit.JavascriptInterface
	public void umengLog(String id, String key, String value ){
		// Sends the event id with a one-entry attribute map built from key and value.
		Map<String,String> map = new HashMap<String,String>();
		map.put(key, value);
		MobclickAgent.onEvent(this, id, map);
	}
	

}
