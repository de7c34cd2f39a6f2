/*
 * Carries one update cycle from start to end. It parses the checker's raw response and hands
 * itself to the prompter when an update exists. It then downloads the package into a cache
 * directory, with an optional progress notification, and opens the package installer when the file
 * is complete. Because it acts as check, update and download agent at once, it keeps the parsed
 * UpdateInfo and the target File in fields for the later phases. Every failure goes through
 * setError, which removes any notification before notifying the failure listener.
 */
package com.aldemex.framework.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.aldemex.framework.update.agent.ICheckAgent;
import com.aldemex.framework.update.agent.IDownloadAgent;
import com.aldemex.framework.update.agent.IUpdateAgent;
import com.aldemex.framework.update.inter.IUpdateDownloader;
import com.aldemex.framework.update.inter.IUpdateParser;
import com.aldemex.framework.update.inter.IUpdatePrompter;
import com.aldemex.framework.update.listener.OnFailureListener;

import java.io.File;

class UpdateAgent implements ICheckAgent, IUpdateAgent, IDownloadAgent {
    private static final int NOTIFY_ID = 0x4d55;

    private final Context mContext;
    private final boolean mIsManual;
    private final IUpdateParser mParser;
    private final IUpdateDownloader mDownloader;
    private final IUpdatePrompter mPrompter;
    private final OnFailureListener mOnFailureListener;
    /**
     * Null until setInfo parses a response; update and onStart read versionName and url from it.
     */
    private UpdateInfo mInfo;
    private File mFile;
    /**
     * Non-null only while a download notification shows, so onProgress does nothing when
     * notifications are off or after cancelNotification.
     */
    private NotificationCompat.Builder mBuilder;

    UpdateAgent(Context context, boolean isManual, IUpdateParser parser, IUpdateDownloader downloader,
                IUpdatePrompter prompter, OnFailureListener onFailureListener) {
        mContext = context;
        mIsManual = isManual;
        mParser = parser;
        mDownloader = downloader;
        mPrompter = prompter;
        mOnFailureListener = onFailureListener;
    }

    @Override
    public void setInfo(String source) {
        UpdateManager.log("answer " + source);
        try {
            mInfo = mParser.parse(source);
        } catch (Exception e) {
            // A parse failure, such as a missing required field, ends the cycle here and the
            // prompter is not called.
            setError(new UpdateError("解析失败 " + e));
            return;
        }
        if (mInfo.hasUpdate) {
            mPrompter.prompt(this);
        } else if (mIsManual) {
            Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setError(UpdateError error) {
        UpdateManager.log("error " + error.getMessage());
        // During a check no download has started, so mBuilder is null and nothing is cancelled.
        cancelNotification();
        mOnFailureListener.onFailure(error);
    }

    @Override
    public UpdateInfo getInfo() {
        return mInfo;
    }

    @Override
    public void update() {
        File dir = mContext.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable.
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        // With versionName 2.1 this is update_2.1.apk.
        mFile = new File(dir, "update_" + mInfo.versionName + ".apk");
        mDownloader.download(this, mInfo.url, mFile);
    }

    @Override
    public void onStart() {
        if (UpdateManager.sIsNotifyDownload) {
            mBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("正在下载新版本 " + mInfo.versionName)
                    .setOngoing(true);
            onProgress(0);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (mBuilder != null) {
            // A fixed max of 100 makes progress a percentage.
            mBuilder.setProgress(100, progress, false).setContentText(progress + "%");
            notificationManager().notify(NOTIFY_ID, mBuilder.build());
        }
    }

    @Override
    public void onFinish() {
        UpdateManager.log("downloaded " + mFile);
        cancelNotification();
        mFile.setReadable(true, false); // the installer must read it, also from the private cache
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
        // Required because mContext need not be an Activity, and starting an activity from another
        // Context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void cancelNotification() {
        if (mBuilder != null) {
            notificationManager().cancel(NOTIFY_ID);
            mBuilder = null;
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
