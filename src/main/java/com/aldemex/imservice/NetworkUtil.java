/*
 * Runs HTTP GET and POST requests on a new background thread per call. It reports the UTF-8
 * response body, or an error message, to a Callback on the main thread. GET parameters are
 * URL-encoded into the query string, and a non-null body turns the request into a POST. Each
 * request ends in exactly one onResult or onFailure call.
 */
package com.aldemex.imservice;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求：在子线程中执行，回调在主线程
 */
public class NetworkUtil {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls get the same
     * instance.
     */
    private static NetworkUtil mInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized NetworkUtil getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkUtil();
        }
        return mInstance;
    }

    public void doGetRequest(String url, HashMap<String, Object> params, Callback callback) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.append(query.length() == url.length() ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), "UTF-8"));
            }
        } catch (Exception e) {
            // Reported directly on the calling thread, not posted to the main thread.
            callback.onFailure(e.toString());
            return;
        }
        request(query.toString(), null, callback);
    }

    public void doPostRequest(String url, String body, Callback callback) {
        request(url, body, callback);
    }

    private void request(final String url, final String body, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // A null body keeps the default GET method, which doGetRequest relies on.
                    if (body != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        // Any status other than 200 is reported as its code, for example HTTP 500.
                        post(callback, null, "HTTP " + code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, len);
                    }
                    in.close();
                    conn.disconnect();
                    post(callback, bytes.toString("UTF-8"), null);
                } catch (Exception e) {
                    post(callback, null, e.toString());
                }
            }
        }).start();
    }

    private void post(final Callback callback, final String result, final String errMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null errMsg marks success; request never passes both values non-null.
                if (errMsg == null) {
                    callback.onResult(result);
                } else {
                    callback.onFailure(errMsg);
                }
            }
        });
    }

    public interface Callback {
        void onResult(String result);

        void onFailure(String errMsg);
    }
}
