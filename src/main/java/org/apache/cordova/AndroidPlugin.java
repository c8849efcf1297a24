/*
 * Bridges JavaScript calls from a Cordova web view to native features: execute dispatches on the
 * action name to return stored login data, log analytics events, open chat or patient screens,
 * close the activity, or open a share sheet. The share path shows a bottom dialog whose buttons
 * either build share text for OnekeyShare or start SaveImage, which downloads the image off the UI
 * thread, registers it with MediaStore and toasts the outcome.
 */
package org.apache.cordova;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.Dialog.ShareDialog;
import com.Util.Constants;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.activity.ChatMessageActivity;
import com.lanrovex.doctor.activity.PatientCaseActivity;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AndroidPlugin extends CordovaPlugin {

	/**
	 * Shared by startChat and startGroupChat and set right before each use: true when the id is
	 * absent from DoctorApp.default_info.
	 */
	private boolean isIrrelevant = false;
	
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		LOG.e("2222", "---------------cordova-execute-------------" + action);
		if (action.equals("getAuth")) {
			// Replies with a positional array: role string, auth, user_id, user_name, nick_name,
			// and for doctors a sixth item aideid, each read with an empty-string default.
			JSONArray params = new JSONArray();
			if(ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR)==Constants.USER_MODEL.DOCTOR){
				params.put("doctor");					
				params.put(ValueStorage.getString("auth", ""));
				params.put(ValueStorage.getString("user_id", ""));
				params.put(ValueStorage.getString("user_name", ""));
				params.put(ValueStorage.getString("nick_name", ""));
				params.put(ValueStorage.getString("aideid", ""));								
			}else{				
				params.put("assistant");
				params.put(ValueStorage.getString("auth", ""));
				params.put(ValueStorage.getString("user_id", ""));
				params.put(ValueStorage.getString("user_name", ""));
				params.put(ValueStorage.getString("nick_name", ""));
			}
			// Only this branch answers through callbackContext; the other handled actions return
			// true without replying.
			callbackContext.success(params);
		} else if (action.equals("umengLog")) {
			// Expects three string args: event id, then one key and one value sent as a
			// single-entry attribute map.
			String umeng_event = args.getString(0);
			String key = args.getString(1);
			String value = args.getString(2);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(key, value);
			MobclickAgent.onEvent(cordova.getActivity(), umeng_event, map);
		} else if (action.equals("startChat")) {	
			String user_id = args.getString(0);
			String user_name = args.getString(1);
			// If the contact is not cached yet, a toast is shown, a lookup is requested and false
			// is returned, so the JavaScript side has to call again later.
			if (!DoctorApp.info.containsKey(user_id)) {
				Toast.makeText(cordova.getActivity(), "获取用户信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
				RongCloudEvent.getInstance().getUserInfo(user_id);
				return false;
			}
			if(!DoctorApp.default_info.containsKey(user_id)){
				isIrrelevant = true; //是否跟自己相关的
			}else{
				isIrrelevant = false;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", DoctorApp.info.get(user_id));
			bundle.putBoolean("is_irrelevant", isIrrelevant);
			UIUtils.startActivity(cordova.getActivity(), ChatMessageActivity.class, bundle);				
		} else if (action.equals("startGroupChat")) {
			String group_id = args.getString(0);
			String group_name = args.getString(1);
			// Same cache check as startChat, keyed by group id in the same DoctorApp.info map.
			if (!DoctorApp.info.containsKey(group_id)) {
				Toast.makeText(cordova.getActivity(), "获取组信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
				RongCloudEvent.getInstance().getGroupInfo(group_id);
				return false;
			}
			if(!DoctorApp.default_info.containsKey(group_id)){
				isIrrelevant = true; //是否跟自己相关的
			}else{
				isIrrelevant = false;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", DoctorApp.info.get(group_id));
			bundle.putBoolean("is_irrelevant", isIrrelevant);
			UIUtils.startActivity(cordova.getActivity(), ChatMessageActivity.class, bundle);				
		} else if (action.equals("viewHistory")) {
			String patient_id = args.getString(0);
			Bundle bundle = new Bundle();
			bundle.putString("patientid", patient_id);
			UIUtils.startActivity(cordova.getActivity(), PatientCaseActivity.class, bundle);				
		} else if (action.equals("historyBack")) {
			UIUtils.closeActivity(cordova.getActivity());			
		} else if (action.equals("shareQRCode")) {
			String img_url = args.getString(0);
			String url = args.getString(1);
			final String nick_name = args.getString(2);
			final String title = args.getString(3);
			showShareDialog(nick_name,img_url,url);
		} else if(action.equals("html5Log")){
			String module = args.getString(0);
			String module_action = args.getString(1);
			L.e("doctor====" + module + "======" + module_action);
			// isSign ends as 2 when isLogin is stored as true, otherwise 1; the record call also
			// sends the stored model id and the module and action pair from JavaScript.
			int isSign = 1;
			if (ValueStorage.getBoolean("isLogin", false)) {
				isSign = 2;//2：已登录；1：未登录
			}else {
				isSign = 1;//2：已登录；1：未登录
			}
			EyishengAPI.record(ReadPhoneInfo.getInfo(),
					ReadPhoneInfo.getDeviceInfo(cordova.getActivity()),
					ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2,
					ValueStorage.getString("user_name"), isSign, 2,
					module, module_action, ReadPhoneInfo.getTimeStemp(),
					new RecordHandler(cordova.getActivity()));
		} else {
			// Unknown actions return false, which Cordova treats as an unsupported action.
			return false;
		}
		return true;
	}
	
	
    private void showShareDialog(final String nick_name,final String img_url,final String url) {
    	ShareDialog mShareDialog = new ShareDialog(cordova.getActivity(), R.style.MyDialog, new ShareDialog.OnCustomDialogListener() {

			@Override
			public void setShareButton() {
				if(nick_name!=null){
					showShare(nick_name+"医生的介绍[爱肝一生]"+url);
				}else{
					showShare(url);
				}
			}

			@Override
			public void setSaveButton() {
				new SaveImage().execute(img_url);
			}

			@Override
			public void setCancelButton() {
				
			}
    	});  	
        mShareDialog.show();
        
        WindowManager windowManager = cordova.getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mShareDialog.getWindow().getAttributes();
        
        // Pins the shown dialog to the bottom edge at the full display width.
        lp.gravity = Gravity.BOTTOM;
        lp.width = display.getWidth();
        mShareDialog.getWindow().setAttributes(lp);
    }

    
    /**
     * Downloads in doInBackground and returns a user message that onPostExecute toasts on the UI
     * thread; every exception, including the one thrown for a non-200 reply, becomes the failure
     * message.
     */
    private class SaveImage extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... param) {
			String imgurl = param[0];
			String result = null;
			try {
				String sdCard = Environment.getExternalStorageDirectory().toString();
				File folder = new File(sdCard + "/LanrovexDownload");
				if (!folder.exists()) {
					folder.mkdirs();
				}
				int idx= imgurl.lastIndexOf("/");
				String filename=imgurl.substring(idx);  
				File file = new File(sdCard + "/LanrovexDownload/"+ filename);
				// An existing file with the same name skips the download and reports it as already
				// saved, so a changed remote image is not fetched again.
				if (!file.exists()) {
					InputStream inputStream = null;
					URL url = new URL(imgurl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(20000);
					if (conn.getResponseCode() == 200) {
						inputStream = conn.getInputStream();
					} else {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					byte[] buffer = new byte[4096];        
					FileOutputStream fos = new FileOutputStream(file);        
					int len = 0;
					while ((len = inputStream.read(buffer)) != -1) {            
						fos.write(buffer, 0, len); 
					}             
					fos.close();
					result = "图片已保存至文件夹“LanrovexDownload”";
					// Registers the saved file with MediaStore so galleries list it; an exception
					// here still yields the failure message even though the file was written.
					insertImage(file);
				} else {
					result="图片已保存";
				}
			} catch (Exception e) {
				result = "保存失败！";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(cordova.getActivity(), result,Toast.LENGTH_SHORT).show();
		}
	}
    
	private void showShare(String url) {
		// link starts at the first "http"; a string with no "http" makes indexOf return -1 and
		// substring throw.
		String link = url.substring(url.indexOf("http"));
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("分享");
		oks.setTitleUrl(link);
		oks.setText(url);
		oks.setUrl(url);
		oks.setSite(cordova.getActivity().getString(com.gartenix.R.string.app_name));
		oks.setSiteUrl(link);
		oks.show(cordova.getActivity());
	}
	
    /**
     * Adds a MediaStore row pointing at the absolute path, always labelled image/jpeg whatever the
     * downloaded format.
     */
    private void insertImage(File file) {  
      String AbsolutePath = file.toString();  
      ContentValues values = new ContentValues();  
      values.put(MediaStore.Images.Media.DATA, AbsolutePath);  
      values.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");  
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  

      ContentResolver resolver = cordova.getActivity().getContentResolver();       
      resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
    }  
}
