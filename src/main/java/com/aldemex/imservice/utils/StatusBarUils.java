/*
 * On KitKat and later, makes the status bar translucent and pads a given view down by the bar's
 * height.
 */
package com.aldemex.imservice.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class StatusBarUils {

    /**
     * 状态栏透明，内容顶到状态栏下，fitsView 留出状态栏的高度
     */
    public static void translucentStatusBar(Activity activity, View fitsView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Looks up the platform's own dimension. A result of 0 means it was not found, and
            // then no padding is set.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (fitsView != null && id > 0) {
                // This replaces the view's existing padding on all four sides.
                fitsView.setPadding(0, activity.getResources().getDimensionPixelSize(id), 0, 0);
            }
        }
    }
}
