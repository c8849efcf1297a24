/*
 * Reads the phone number, a device identifier and build details from Android system services and
 * Build fields, plus a Unix timestamp in seconds; all members are static helpers.
 */
package com.Util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class ReadPhoneInfo {
	public static String getPhoneNum(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	public static long getTimeStemp(){
		// Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234 s.
		return System.currentTimeMillis()/1000;//获取系统时间的10位的时间戳
	}
	public static String getDeviceInfo(Context context){
		String result=null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			// Falls back from the telephony device id to the Wi-Fi MAC address and then to
			// ANDROID_ID, taking the first non-empty one; any exception gives null.
			result=device_id;
			if (TextUtils.isEmpty(device_id)) {
				result=mac;
			}
			if (TextUtils.isEmpty(result)) {
				result= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}
	public static String getInfo(){
		return android.os.Build.BRAND+android.os.Build.MODEL+"-android"+android.os.Build.VERSION.RELEASE;
	}

}
