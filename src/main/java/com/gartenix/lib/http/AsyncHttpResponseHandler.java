/*
 * Base for response callbacks. Subclasses parse the body, then receive success or failure.
 */
package com.gartenix.lib.http;

public abstract class AsyncHttpResponseHandler<T> {
    public void onFailure(Throwable error, String content) {
    }

    protected abstract T parseResponse(String body) throws Exception;

    protected abstract void handleSuccess(T response);

    protected void handleFailure(Throwable error, String body) {
        onFailure(error, body);
    }
}
