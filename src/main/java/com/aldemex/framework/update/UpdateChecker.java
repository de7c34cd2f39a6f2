/*
 * Fetches the update-check response on a new background thread and delivers the outcome on the
 * main thread. A 200 response is read whole as UTF-8 text and passed to the agent's setInfo. Any
 * other status code, and any exception, becomes an UpdateError passed to setError, so each check
 * ends in exactly one of the two calls.
 */
package com.aldemex.framework.update;

import android.os.Handler;
import android.os.Looper;

import com.aldemex.framework.update.agent.ICheckAgent;
import com.aldemex.framework.update.inter.IUpdateChecker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker implements IUpdateChecker {
    /**
     * Bound to the main looper, so agent callbacks run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void check(final ICheckAgent agent, final String url) {
        new Thread() {
            @Override
            public void run() {
                String result = null;
                UpdateError error = null;
                try {
                    UpdateManager.log("check " + url);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 seconds, which ends in the catch
                    // below.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try {
                        int code = conn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            // For example a 404 reply reports the message HTTP 404.
                            error = new UpdateError("HTTP " + code);
                        } else {
                            InputStream in = conn.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            for (int n; (n = in.read(buf)) != -1; ) {
                                out.write(buf, 0, n);
                            }
                            in.close();
                            result = out.toString("UTF-8");
                        }
                    } finally {
                        // Runs on both the success path and the error-status path.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    error = new UpdateError(e.toString());
                }
                // Copied into finals so the anonymous Runnable can capture them.
                final String source = result;
                final UpdateError err = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            agent.setError(err);
                        } else {
                            agent.setInfo(source);
                        }
                    }
                });
            }
        }.start();
    }
}
