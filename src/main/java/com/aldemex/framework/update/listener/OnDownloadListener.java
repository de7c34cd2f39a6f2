/*
 * Callbacks for a download's start, integer progress updates and finish.
 */
package com.aldemex.framework.update.listener;

public interface OnDownloadListener {

    void onStart();

    void onProgress(int progress);

    void onFinish();
}
