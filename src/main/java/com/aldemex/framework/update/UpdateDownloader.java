/*
 * Downloads a file over HTTP on a new background thread and reports to an IDownloadAgent on the
 * main thread. It reports start, percentage progress, completion or failure. Every callback is
 * posted from the same thread to the same main-looper handler, so they arrive in order: onStart
 * first, then progress values, then either onFinish or setError. On failure the partly written
 * target file is deleted.
 */
package com.aldemex.framework.update;

import android.os.Handler;
import android.os.Looper;

import com.aldemex.framework.update.agent.IDownloadAgent;
import com.aldemex.framework.update.inter.IUpdateDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader implements IUpdateDownloader {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void download(final IDownloadAgent agent, final String url, final File targetFile) {
        new Thread() {
            @Override
            public void run() {
                // Posted before connecting, so onStart runs even when the connection later fails
                // and always comes before the other callbacks.
                post(new Runnable() {
                    @Override
                    public void run() {
                        agent.onStart();
                    }
                });
                try {
                    UpdateManager.log("download " + url + " -> " + targetFile);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    try {
                        int code = conn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            // Thrown as an UpdateError so the catch below passes it on unchanged
                            // instead of wrapping it.
                            throw new UpdateError("HTTP " + code);
                        }
                        // getContentLength returns -1 when the length is unknown; total is then
                        // not positive and no progress is posted.
                        long total = conn.getContentLength();
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(targetFile);
                        try {
                            byte[] buf = new byte[8192];
                            long done = 0;
                            int last = -1;
                            for (int n; (n = in.read(buf)) != -1; ) {
                                out.write(buf, 0, n);
                                done += n;
                                // Posts only when the whole percentage changes. With total
                                // 2,000,000 and 8,192 bytes done, 819,200 / 2,000,000 gives 0,
                                // which is posted. The value 1 is posted next, once done reaches
                                // 20,000. done is a long, so done * 100 does not overflow for
                                // files above about 21 MB, where an int would.
                                if (total > 0 && (int) (done * 100 / total) != last) {
                                    last = (int) (done * 100 / total);
                                    final int progress = last;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            agent.onProgress(progress);
                                        }
                                    });
                                }
                            }
                        } finally {
                            out.close();
                            in.close();
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // Reached only after the streams and connection are closed, so the file is
                    // complete when onFinish runs.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            agent.onFinish();
                        }
                    });
                } catch (Exception e) {
                    // Deletes the partly written file before the error is reported.
                    targetFile.delete();
                    final UpdateError error = e instanceof UpdateError ? (UpdateError) e : new UpdateError(e.toString());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            agent.setError(error);
                        }
                    });
                }
            }
        }.start();
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }
}
