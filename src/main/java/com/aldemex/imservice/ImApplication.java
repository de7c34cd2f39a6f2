/*
 * Keeps the application context in a static field at start-up and configures UpdateManager for
 * update checks.
 */
package com.aldemex.imservice;

import android.app.Application;
import android.content.Context;

import com.aldemex.framework.update.UpdateManager;
import com.aldemex.imservice.utils.Tools;

public class ImApplication extends Application {
    public static Context AppCon;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppCon must be set before initUpdateUtil(), which reads it for the local version name.
        AppCon = getApplicationContext();
        initUpdateUtil();
    }

    private void initUpdateUtil() {
        UpdateManager.setDebuggable(false);
        UpdateManager.setWifiOnly(false);
        UpdateManager.setIsNotifyDownload(true);
        // The check URL comes from the im.updateUrl system property and falls back to the built-in
        // address when that property is unset.
        UpdateManager.setUrl(System.getProperty("im.updateUrl", "https://update.example/v4/widgetStartup/checkUpdateNativePkg"), "YOUR_APP_NAME", "YOUR_APP_ID",
                "YOUR_APP_SECRET", Tools.getLocalVersionName(ImApplication.AppCon), "phone");
    }
}
