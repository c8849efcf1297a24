/*
 * Checks a server-side XML config for a newer app build and, once the user agrees, downloads the
 * package and opens the installer. checkAppUpdate stores the context, auto-check flag and app
 * kind, then isUpdate runs on a worker thread and reports through mHandler, which shows a confirm
 * dialog or, for manual checks, a toast. Confirming starts a second worker that posts a
 * notification, streams the file to external storage and sends progress and finish messages back
 * to mHandler. mHashMap, filled by isUpdate, supplies the url and file name to the downloader and
 * installApk.
 */
package com.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.Dialog.ConfirmDialog;
import com.network.HttpManager;
import com.gartenix.R;
import com.gartenix.lib.util.BuildUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AppUpdateService {

	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 2;

	/**
	 * Message code for the check result; arg1 is 1 when a newer version exists and 0 otherwise.
	 */
	private static final int UPDATE = 3;

	private static final String PATIENT = "patient";
	private static final String DOCTOR = "doctor";

	public Context context;

	HashMap<String, String> mHashMap;
	/* 保存下载软件的路径 */
	private String mSavePath;

	private boolean cancelUpdate = false;

	/**
	 * Text for the dialog title: the config's version code, replaced by versionName when the
	 * config has one.
	 */
	private String version = "1";

	private boolean isAutoCheck = false;
	
	NotificationManager mNotificationManager;
    Notification notification;
	
	private String appName="";

	public void checkAppUpdate(Context context, boolean autoCheck) {
		checkAppUpdate(context, autoCheck, DOCTOR);
	}

	public void checkAppUpdate(Context context, boolean autoCheck, String appName) {
		this.context = context;
		this.isAutoCheck = autoCheck;
		this.appName = appName;
		checkThread();
	}

	public void showUpdateDialog() {
		/* 发现新版本，提示用户更新 */
		final ConfirmDialog dialog = new ConfirmDialog(context, R.style.MyDialog,
				"更新至" + version + "版本",  
                new ConfirmDialog.OnCustomDialogListener() { 
          public void setPositiveButton() { 
                    downloadThread(); 
                } 
          public void setNegativeButton() { 
                } 
          }); 
		dialog.show(); 
	}

	/*
	 * 取出更新配置文件
	 */
	public boolean isUpdate() {
		try {
			int versionCode = BuildUtil.getAppVersionCode();
			/*
			 * 更新配置文件
			 */
			String configUrl="";
			// Any other appName leaves configUrl empty, so new URL throws and the outer catch
			// makes the method return false.
			if(appName.equals(PATIENT)){
				configUrl=HttpManager.PATIENT_APP_UPDATE_CONFIG_URL;
			}else if(appName.equals(DOCTOR)){
				configUrl=HttpManager.DOCTOR_APP_UPDATE_CONFIG_URL;
			}
			URL url = new URL(configUrl);
			// 打开输入流
			InputStream inStream = url.openStream();
			// 解析XML文件
			ParseXmlService service = new ParseXmlService();
			try {
				mHashMap = service.parseXml(inStream);
			} catch (Exception e) {
				return false;
			} finally {
				inStream.close();
			}
			if (null != mHashMap) {
				// A missing or non-numeric version throws here and is caught below. With a server
				// version of 12 and an installed code of 11, the method returns true.
				int serviceCode = Integer.valueOf(mHashMap.get("version"));
				version = mHashMap.get("version");
				// 版本判断
				if (serviceCode > versionCode) {
					if(mHashMap.containsKey("versionName")){
						version=mHashMap.get("versionName");
					}
					return true;
				}
			}
		} catch (Exception e) {
			Log.v("error", "更新应用失败.");
		}
		return false;
	}

	/**
	 * 检查应用更新
	 */
	private void checkThread() {
		new checkAppThread().start();
	}
	
	private class checkAppThread extends Thread {
		public void run() {
			try {
				boolean isUpdate = isUpdate();
				Message msg = Message.obtain();
				if (isUpdate) {
					msg.arg1 = 1;
				} else {
					msg.arg1 = 0;
				}
				msg.what = UPDATE;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Built with no Looper argument, so it binds to the thread that creates this object; messages
	 * from both workers are handled there, where dialogs, toasts and installs can start.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// For DOWNLOAD, arg1 carries downloadCount rather than the raw percentage, on a
				// bar whose maximum is 100.
				notification.contentView.setProgressBar(R.id.pb_notifi, 100, msg.arg1, false);
            	String info="下载中"+msg.arg1+"%";
            	if(msg.arg1==100){
            		info="下载完成";
            	}
                notification.contentView.setTextViewText(R.id.tv_downInfo, info);
                // Reusing one id replaces the notification in place instead of adding a new one
                // for each step.
                mNotificationManager.notify(
						100023, notification);
                break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			case UPDATE:
				if (msg.arg1 == 1) {
					showUpdateDialog();
				} else if (msg.arg1 == 0) {
					if (isAutoCheck == true) {// 如果是自动检测什么也不做
					} else {
						Toast.makeText(context, "您的软件是最新版本", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/*
	 * 下载最新版软件
	 */
	private void downloadThread() {
		new downloadAppThread().start();
	}

	private class downloadAppThread extends Thread {

		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 发送通知
				pubDownloadUpdateNotify();
				/* 判断SD卡是否存在，并且是否具有读写权限 */
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					long totalSize = 0;// 字节
					int downloadCount = 0;
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(mHashMap.get("url"));
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int updateTotalSize = conn.getContentLength();
					// 获取输入流
					is = conn.getInputStream();
					// 创建文件夹
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					// 创建文件
					File apkFile = new File(mSavePath, mHashMap.get("name"));
					fos = new FileOutputStream(apkFile);
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// A read of -1 at end of stream ends the loop and triggers installApk
						// through DOWNLOAD_FINISH.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						totalSize += numread;
						// 计算进度条位置
						int progress = (int) (totalSize * 100 / updateTotalSize);
						// 更新进度条
						if(downloadCount==0||progress-1>=downloadCount){
							downloadCount += 1;
	            			Message msg=mHandler.obtainMessage();
	            			msg.what=DOWNLOAD;
	            			msg.arg1=downloadCount;
	            			mHandler.sendMessage(msg);
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	};
	
	/**
	 * Must run before any DOWNLOAD message, since the handler uses mNotificationManager and
	 * notification set here; it runs first in the download thread.
	 */
	public void pubDownloadUpdateNotify(){
		try {
	    	mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        int icon = R.drawable.ic_launcher_inwatch;
	        if(appName.equals(PATIENT)){
	        	icon=R.drawable.ic_launcher_inwatch;
			}else if(appName.equals(DOCTOR)){
				icon=R.drawable.ic_launcher_doctor;
			}
			// 定义Notification的各种属性
	        long when = System.currentTimeMillis();
	        notification = new Notification(icon, null, when);
	        notification.defaults = Notification.DEFAULT_LIGHTS;
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        notification.contentView = new RemoteViews(context
	                    .getPackageName(), R.layout.layout_notify_update);
	        notification.contentView.setImageViewResource(R.id.image, icon);
	        notification.contentView.setProgressBar(R.id.pb_notifi, 100, 0, false);
	        notification.contentIntent = null;
	        mNotificationManager.notify(100023, notification);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }


	/*
	 * 下载完毕，可以用安装
	 */
	private void installApk() {
		// Rebuilds the path the downloader wrote to from mSavePath and the config's name entry,
		// and quietly does nothing if the file is absent.
		File apkFile = new File(mSavePath, mHashMap.get("name"));
		if (!apkFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package-archive MIME type on a file URI lets the system's installer handle the
		// download.
		i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

}
