/*
 * Keeps the signed-in user's profile in one shared static instance, loginUser, and mirrors it to
 * ValueStorage as a JSON string. loadLoginUser and saveUser handle the full profile under the key
 * "user_" plus the user id. loadLoginHelpUser and saveHelpUser handle a smaller set of fields
 * under "helpuser_" plus the id. The loads create loginUser if needed and overwrite its fields in
 * place, so any field a load skips keeps what an earlier load or assignment left there; the saves
 * do nothing while loginUser is null.
 */
package com.lanrovex.doctor.data.model;

import android.text.TextUtils;

import com.gartenix.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户bean
 */
public class UserInfo {
	/**
	 * Created lazily by either load method and reused afterwards; nothing here replaces it once it
	 * exists.
	 */
	public static UserInfo loginUser;

	public int ssoid;
	public String password;
	public String realname;
	public String mobile;
	public int gender;
	public String avatar;
	public int unit;
	public String unit_name;
	public String title;
	public String introduce;
	/**
	 * Stays -1 until a load assigns it, so a save before any load writes under the key "user_-1"
	 * or "helpuser_-1".
	 */
	public int user_id = -1;

	public String departments; // 科室
	public int hospital_id; // 工作医院
	public String address; // 通讯地址

	private static final Object deviceAddress = null;
	public int age;
	public int area_id;
	public String city;
	public int created;
	public int deleted;
	public int department_id;
	public String district;
	public int id;
	public int isadmin;
	public String level;
	public int license;
	public int patient_nums;
	public String province;
	public int rank;

	/**
	 * With no stored entry only user_id is set. For example, id 42 looks up "user_42", and if that
	 * is empty, every other field keeps its earlier value.
	 */
	public static void loadLoginUser(int id) {
		if (loginUser == null) {
			loginUser = new UserInfo();
		}

		String userStr = ValueStorage.getString("user_" + id);
		if (TextUtils.isEmpty(userStr)) {
			loginUser.user_id = id;
		} else {
			try {
				// Every number key is required. The first missing or mistyped one throws and leaves
				// all later fields unchanged. A string saved as null is absent from the JSON and
				// loads as null.
				JSONObject _user = new JSONObject(userStr);
				loginUser.user_id = _user.getInt("user_id");
				loginUser.address = _user.optString("address", null);
				loginUser.age = _user.getInt("age");
				loginUser.area_id = _user.getInt("area_id");
				loginUser.avatar = _user.optString("avatar", null);
				loginUser.city = _user.optString("city", null);
				loginUser.created = _user.getInt("created");
				loginUser.deleted = _user.getInt("deleted");
				loginUser.department_id = _user.getInt("department_id");
				loginUser.departments = _user.optString("departments", null);
				loginUser.district = _user.optString("district", null);
				loginUser.gender = _user.getInt("gender");
				loginUser.hospital_id = _user.getInt("hospital_id");
				loginUser.id = _user.getInt("id");
				loginUser.introduce = _user.optString("introduce", null);
				loginUser.isadmin = _user.getInt("isadmin");
				loginUser.level = _user.optString("level", null);
				loginUser.license = _user.getInt("license");
				loginUser.mobile = _user.optString("mobile", null);
				loginUser.patient_nums = _user.getInt("patient_nums");
				loginUser.province = _user.optString("province", null);
				loginUser.rank = _user.getInt("rank");
				loginUser.realname = _user.optString("realname", null);
				loginUser.ssoid = _user.getInt("ssoid");
				loginUser.title = _user.optString("title", null);
				loginUser.unit = _user.getInt("unit");
				loginUser.unit_name = _user.optString("unit_name", null);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads only ten fields, so the rest of loginUser stays as an earlier loadLoginUser left it.
	 * user_id, gender, ssoid and unit are required numbers, and the first one that is missing
	 * throws and skips every field after it.
	 */
	public static void loadLoginHelpUser(int id) {
		if (loginUser == null) {
			loginUser = new UserInfo();
		}
		String userStr = ValueStorage.getString("helpuser_" + id);
		if (TextUtils.isEmpty(userStr)) {
			loginUser.user_id = id;
		} else {
			try {
				JSONObject _user = new JSONObject(userStr);
				loginUser.user_id = _user.getInt("user_id");
				loginUser.avatar = _user.optString("avatar", null);
				loginUser.gender = _user.getInt("gender");
				loginUser.introduce = _user.optString("introduce", null);
				loginUser.mobile = _user.optString("mobile", null);
				loginUser.realname = _user.optString("realname", null);
				loginUser.ssoid = _user.getInt("ssoid");
				loginUser.title = _user.optString("title", null);
				loginUser.unit = _user.getInt("unit");
				loginUser.unit_name = _user.optString("unit_name", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The key comes from loginUser.user_id, so loadLoginHelpUser with that same id reads this
	 * entry back. Null strings are dropped by put and load back as null.
	 */
	public static void saveHelpUser() {
		if (loginUser != null) {
			JSONObject _user = new JSONObject();
			try {

				_user.put("avatar", loginUser.avatar);
				_user.put("gender", loginUser.gender);
				_user.put("introduce", loginUser.introduce);
				_user.put("mobile", loginUser.mobile);
				_user.put("realname", loginUser.realname);
				_user.put("ssoid", loginUser.ssoid);
				_user.put("title", loginUser.title);
				_user.put("unit", loginUser.unit);
				_user.put("unit_name", loginUser.unit_name);
				_user.put("user_id", loginUser.user_id);
				ValueStorage.put("helpuser_" + loginUser.user_id, _user.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must write every number key that loadLoginUser reads, because each of those reads is mandatory.
	 */
	public static void saveUser() {
		if (loginUser != null) {
			JSONObject _user = new JSONObject();
			try {
				_user.put("user_id", loginUser.user_id);
				_user.put("address", loginUser.address);
				_user.put("age", loginUser.age);
				_user.put("area_id", loginUser.area_id);
				_user.put("avatar", loginUser.avatar);
				_user.put("city", loginUser.city);
				_user.put("created", loginUser.created);
				_user.put("deleted", loginUser.deleted);
				_user.put("department_id", loginUser.department_id);
				_user.put("district", loginUser.district);
				_user.put("gender", loginUser.gender);
				_user.put("hospital_id", loginUser.hospital_id);
				_user.put("id", loginUser.id);
				_user.put("introduce", loginUser.introduce);
				_user.put("isadmin", loginUser.isadmin);
				_user.put("level", loginUser.level);
				_user.put("license", loginUser.license);
				_user.put("mobile", loginUser.mobile);
				_user.put("patient_nums", loginUser.patient_nums);
				_user.put("province", loginUser.province);
				_user.put("rank", loginUser.rank);
				_user.put("realname", loginUser.realname);
				_user.put("ssoid", loginUser.ssoid);
				_user.put("departments", loginUser.departments);
				_user.put("title", loginUser.title);
				_user.put("unit", loginUser.unit);
				_user.put("unit_name", loginUser.unit_name);
				_user.put("departments", loginUser.departments);
				// loadLoginUser restores user_id from this same JSON, so saving and then reloading
				// with that id finds the entry and keeps the id unchanged.
				ValueStorage.put("user_" + loginUser.user_id, _user.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
