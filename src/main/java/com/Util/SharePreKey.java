/*
 * Declares the string keys under which user account fields and app settings are stored and read,
 * split into USER and SETTING groups.
 */
package com.Util;

public interface SharePreKey {

	/**
	 * Storage uses the string value, not the constant name, so changing a value makes data saved
	 * earlier unreachable under the new key.
	 */
	public interface USER {
		public static final String AIDEID = "aideid";
		public static final String MODELID = "modelid";
		public static final String AUTH = "auth";
		public static final String AVATAR = "avatar";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String ISFIRSTIN = "isFirstIn";
		public static final String ISLOGIN = "isLogin";
		public static final String USER_NAME = "user_name"; // 用户名
		public static final String USER_PASSWORD = "user_password";
		public static final String LAST_LOGIN_TIME = "last_login_time";
		public static final String REAL_NAME = "real_name";
		public static final String NICK_NAME = "nick_name";
		public static final String TOKEN = "token";
		public static final String USER_ID = "user_id";
		public static final String DOCTOR_NUMS = "doctor_nums";
		public static final String PATIENT_NUMS = "patient_nums";
	}

	/**
	 * Notification sound flags are kept under two separate keys, one ending in ass and one in doc.
	 */
	public interface SETTING {
		public static final String SHARE_SETTING_BASE_SRV_PAY_KEY = "baseSryPay";
		public static final String IS_NOTIFI_SOUND_ASS="is_notifi_sound_ass";
		public static final String IS_NOTIFI_SOUND_DOC="is_notifi_sound_doc";
		public static final String HIDE_INCOME="hide_income";
	}
}
