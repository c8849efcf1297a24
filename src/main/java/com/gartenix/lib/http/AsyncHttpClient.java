/*
 * Sends form-encoded POST requests on a shared cached thread pool and delivers each outcome on the
 * main thread. The handler parses the body on the worker thread. Then handleSuccess or
 * handleFailure is posted to the main looper. Connection errors, non-2xx codes and parse
 * exceptions all take the failure path, carrying whatever body was read.
 */
package com.gartenix.lib.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {
    private static final int TIMEOUT = 15000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper whatever thread builds the client, so callbacks may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler<?> handler) {
        EXECUTOR.execute(new Runnable() {
            public void run() {
                request(url, params, handler);
            }
        });
    }

    private <T> void request(String url, RequestParams params, final AsyncHttpResponseHandler<T> handler) {
        Throwable error = null;
        String body = null;
        T parsed = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Null params send an empty body.
            byte[] data = (params == null ? "" : params.encode()).getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and up carry their text on the error stream, which may be null; body
            // then stays null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = in == null ? null : read(in);
            conn.disconnect();
            // 1xx and 3xx codes also count as failures, with the body still passed on.
            if (code < 200 || code >= 300) {
                error = new IOException("HTTP " + code);
            } else {
                try {
                    // Parsing runs here on the worker thread, keeping JSON work off the main
                    // thread.
                    parsed = handler.parseResponse(body);
                } catch (Exception e) {
                    error = e;
                }
            }
        } catch (Throwable e) {
            error = e;
        }
        final Throwable fError = error;
        final String fBody = body;
        final T fParsed = parsed;
        mainHandler.post(new Runnable() {
            public void run() {
                if (fError == null) handler.handleSuccess(fParsed);
                else handler.handleFailure(fError, fBody);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
