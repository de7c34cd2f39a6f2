/*
 * Shows a short toast through the application context, so callers need no activity.
 */
package com.aldemex.imservice.utils;

import com.aldemex.imservice.ImApplication;

public class Toast {

    public static void Show(String msg) {
        android.widget.Toast.makeText(ImApplication.AppCon, msg, android.widget.Toast.LENGTH_SHORT).show();
    }
}
