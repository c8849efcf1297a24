/*
 * Accepts only a JSON object or array as a successful body. It routes success and failure to
 * overloads chosen by that type. A failure body that is not JSON goes to the plain-string
 * onFailure.
 */
package com.gartenix.lib.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler<Object> {
    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
    }

    @Override
    protected Object parseResponse(String body) throws JSONException {
        Object value = new JSONTokener(body == null ? "" : body.trim()).nextValue();
        // A bare string, number or null value is rejected, so handleSuccess only ever sees an
        // object or array.
        if (value instanceof JSONObject || value instanceof JSONArray) return value;
        throw new JSONException("Response is not a JSON object or array: " + body);
    }

    @Override
    protected void handleSuccess(Object response) {
        if (response instanceof JSONObject) onSuccess((JSONObject) response);
        else onSuccess((JSONArray) response);
    }

    @Override
    protected void handleFailure(Throwable error, String body) {
        Object value = null;
        try {
            // The failure body is reparsed so structured error replies reach the JSON overloads.
            value = parseResponse(body);
        } catch (Exception ignored) {
        }
        if (value instanceof JSONObject) onFailure(error, (JSONObject) value);
        else if (value instanceof JSONArray) onFailure(error, (JSONArray) value);
        else onFailure(error, body);
    }
}
