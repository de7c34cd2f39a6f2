/*
 * Entry point for update checks. Static setters hold app-wide settings, and create builds a
 * per-call instance whose manual flag and prompter apply to one check. check applies the
 * Wi-Fi-only rule and wires a fresh UpdateAgent with the default parser and downloader. It then
 * starts UpdateChecker against the configured URL, with the app details as encoded query
 * parameters. In manual mode, failures and an up-to-date result are shown as toasts; otherwise
 * they stay silent.
 */
package com.aldemex.framework.update;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.aldemex.framework.update.inter.IUpdatePrompter;
import com.aldemex.framework.update.listener.OnFailureListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    private static boolean sDebuggable = false;
    private static boolean sWifiOnly = false;
    /**
     * Package-private because UpdateAgent reads it when a download starts.
     */
    static boolean sIsNotifyDownload = false;
    private static String sUrl;
    private static String sAppName;
    private static String sAppId;
    private static String sAppSecret;
    private static String sVersionName;
    private static String sPlatform;

    private final Context mContext;
    private boolean mIsManual = false;
    private IUpdatePrompter mPrompter;

    private UpdateManager(Context context) {
        mContext = context;
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void setWifiOnly(boolean wifiOnly) {
        sWifiOnly = wifiOnly;
    }

    public static void setIsNotifyDownload(boolean isNotifyDownload) {
        sIsNotifyDownload = isNotifyDownload;
    }

    public static void setUrl(String url, String appName, String appId, String appSecret, String versionName,
                              String platform) {
        sUrl = url;
        sAppName = appName;
        sAppId = appId;
        sAppSecret = appSecret;
        sVersionName = versionName;
        sPlatform = platform;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setManual(boolean isManual) {
        mIsManual = isManual;
        return this;
    }

    public UpdateManager setPrompter(IUpdatePrompter prompter) {
        mPrompter = prompter;
        return this;
    }

    public void check() {
        // When Wi-Fi-only is set and the active network is not connected Wi-Fi, the check is
        // skipped with only a debug log, even in manual mode.
        if (sWifiOnly && !UpdateUtil.checkWifi(mContext)) {
            log("wifi only, not on wifi: no check");
            return;
        }
        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(UpdateError error) {
                if (mIsManual) {
                    Toast.makeText(mContext, "检查更新失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        UpdateAgent agent = new UpdateAgent(mContext, mIsManual, new UpdateParser(), new UpdateDownloader(),
                mPrompter, onFailure);
        // Each value is URL-encoded, so an appName of My App is sent as My+App and a null value as
        // an empty parameter.
        new UpdateChecker().check(agent, sUrl + "?appName=" + encode(sAppName) + "&appId=" + encode(sAppId)
                + "&appSecret=" + encode(sAppSecret) + "&versionName=" + encode(sVersionName)
                + "&platform=" + encode(sPlatform));
    }

    static void log(String msg) {
        // Logging stays off unless setDebuggable(true) was called.
        if (sDebuggable) {
            Log.d(TAG, msg);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new RuntimeException(e);
        }
    }
}
