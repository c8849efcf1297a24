/*
 * Cordova screen that turns the intent's "index" extra into a page address and loads it. Most
 * addresses are routes inside the bundled www/index.html, and some indexes choose an assistant or
 * doctor route from the stored user model. Nothing is loaded without a network connection.
 */
package com.lanrovex.doctor.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ValueStorage;

import org.apache.cordova.CordovaActivity;

public class WebViewActivity extends CordovaActivity {
	private String loadURL = "";
	private int model_id;
	private int currentIndex = 0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		initData();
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
	private void initData() {
		//用户类型
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);

		// getExtras() must be non-null here, so the intent has to carry extras. An index with no
		// branch below leaves loadURL as "".
		currentIndex = getIntent().getExtras().getInt("index", 0);
		if(currentIndex == 0){
			loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/info";
		}else if(currentIndex == 1){
			loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/earning";
		}else if(currentIndex == 2){
			loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/visit";
		}else if(currentIndex == 3){
            loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/assistant";
        }else if(currentIndex == 4){
			// Indexes 4 and 242 pick the assistant route when the stored model is MASTER, and the
			// doctor route otherwise.
			if(model_id == Constants.USER_MODEL.MASTER) {
				loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/qa";
			}else{
				loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/qa";
			}
		}else if(currentIndex == 5){
			loadURL = "https://www.wenjuan.com/s/3am6ri/";
		}else if(currentIndex == 8){
			loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/info";
		}else if(currentIndex == 9){
			loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/doctors";
		}else if(currentIndex == 10){
			loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/doctors";
        }else if(currentIndex == 11){
            loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/earning";
        }else if(currentIndex == 241){
			// Appends "uid=" and the stored user id directly after the passed "uri", so the caller
			// must supply any "?" or "&". A thrown exception leaves the address empty.
			try{
				String mUserId = ValueStorage.getString("user_id", "");
				loadURL = getIntent().getExtras().getString("uri")+""+"uid="+mUserId;
			}catch(Exception e){
				loadURL = "";
			}

		}else if(currentIndex == 242){
			//转诊
			String id = getIntent().getExtras().getString("patientid");
			if(model_id == Constants.USER_MODEL.MASTER) {
				loadURL = "file:///android_asset/www/index.html#/tab/assistant/me/referral/"+id;
			}else{
				loadURL = "file:///android_asset/www/index.html#/tab/doctor/me/referral/"+id;
			}

		}else if(currentIndex == 47){// 电子券提取码
			// The "code" extra becomes the last path segment of the route.
			String rubyCode = getIntent().getExtras().getString("code");
			loadURL = "file:///android_asset/www/index.html#/tab/me/bonus-result/"+rubyCode;
		}

		// Without a network a toast is shown and no page is loaded, even for bundled file pages.
		if(!NetUtil.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
		}else{
			loadUrl(loadURL);
		}
	}
}
