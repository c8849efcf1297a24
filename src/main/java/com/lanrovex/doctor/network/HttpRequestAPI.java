/*
 * Sends the app's account requests to the server as POST forms. Each public method packs its
 * arguments into RequestParams through params, adds a Base64 avatar through withAvatar where a
 * picture path is given, and hands the form to post. post sends it to HttpManager.mTestYishengApi
 * plus a path, and the response reaches only the caller's handler. No state is kept between calls,
 * so the methods can be called in any order.
 */
package com.lanrovex.doctor.network;

import android.util.Base64;

import com.gartenix.lib.http.AsyncHttpClient;
import com.gartenix.lib.http.AsyncHttpResponseHandler;
import com.gartenix.lib.http.RequestParams;
import com.network.HttpManager;

import java.io.File;
import java.nio.file.Files;

public class HttpRequestAPI {

	/**
	 * A fresh client comes from HttpManager on every call, because getHttpClientInstance ignores
	 * its context argument and builds a new AsyncHttpClient each time.
	 */
	private static void post(String path, RequestParams params, AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = HttpManager.getHttpClientInstance(null);
		client.post(HttpManager.mTestYishengApi + path, params, responseHandler);
	}

	/**
	 * kv is read as key, value pairs: params("auth", a, "unit", u) puts auth=a and unit=u. An odd
	 * count throws ArrayIndexOutOfBoundsException at the last key, and no arguments at all give
	 * the empty base form.
	 */
	private static RequestParams params(String... kv) {
		RequestParams params = HttpManager.createBaseRequestParams();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		return params;
	}

	/**
	 * A null headPath leaves the form as it is. The file's bytes are sent as Base64 text with
	 * DEFAULT flags, which wrap lines. If the file can't be read, the trace is printed and the
	 * form goes out without an avatar field.
	 */
	private static RequestParams withAvatar(RequestParams params, String headPath) {
		if (headPath != null) {
			try {
				params.put("avatar", Base64.encodeToString(Files.readAllBytes(new File(headPath).toPath()), Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	public static void getToken(String auth, AsyncHttpResponseHandler<?> responseHandler) {
		post(HttpManager.mgetToken, params("auth", auth), responseHandler);
	}

	public static void getUserInfo(String userId, AsyncHttpResponseHandler<?> responseHandler, String auth) {
		post("/doctor/get_user_info", params("userid", userId, "auth", auth), responseHandler);
	}

	public static void getHelperInfo(String userId, AsyncHttpResponseHandler<?> responseHandler, String auth) {
		post("/aid/get_user_info", params("userid", userId, "auth", auth), responseHandler);
	}

	/**
	 * Sends the same request as getHelperInfo, to the same aid endpoint.
	 */
	public static void getHelperUserInfo(String userId, AsyncHttpResponseHandler<?> responseHandler, String auth) {
		getHelperInfo(userId, responseHandler, auth);
	}

	public static void getUnitList(AsyncHttpResponseHandler<?> responseHandler) {
		post("/public/get_unit_list", params(), responseHandler);
	}

	public static void updateUserInfo(String headPath, String unit, String title, String province, String city,
			String district, String address, String introduce, String auth, AsyncHttpResponseHandler<?> responseHandler) {
		post("/doctor/update_user_info", withAvatar(params("auth", auth, "unit", unit, "title", title, "province", province,
				"city", city, "district", district, "address", address, "introduce", introduce), headPath), responseHandler);
	}

	public static void updateHelperUserInfo(String headPath, String unit, String title, String introduce, String auth,
			AsyncHttpResponseHandler<?> responseHandler) {
		post("/aid/update_user_info", withAvatar(params("auth", auth, "unit", unit, "title", title, "introduce", introduce),
				headPath), responseHandler);
	}
}
