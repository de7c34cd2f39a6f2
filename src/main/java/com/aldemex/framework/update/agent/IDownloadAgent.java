/*
 * Receives download callbacks; UpdateDownloader calls onStart, onProgress and onFinish, and
 * setError on failure.
 */
package com.aldemex.framework.update.agent;

import com.aldemex.framework.update.UpdateError;
import com.aldemex.framework.update.listener.OnDownloadListener;

public interface IDownloadAgent extends OnDownloadListener {

    void setError(UpdateError error);
}
