/*
 * Handles JSON replies from network requests: a successful reply's text goes to L.jsonT with
 * "result" before the base onSuccess runs, while both failure callbacks do nothing.
 */
package com.network;

import android.content.Context;

import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;

import org.json.JSONObject;

/**
 * 请求网络服务器
 */
public class RecordHandler extends JsonHttpResponseHandler {

	private Context context;
	
	public RecordHandler(Context context) {
		this.context=context;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		L.jsonT("result", response.toString());
		super.onSuccess(response);
	}

}
