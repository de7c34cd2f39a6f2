/*
 * Logger bound to one class, whose simple name becomes the tag; it writes debug and error lines
 * only when the build flag is on.
 */
package com.aldemex.imservice.utils;

import android.util.Log;

import com.aldemex.imservice.BuildConfig;

/**
 * 日志工具，BuildConfig.LOG_TAG 为 true 时输出
 */
public class L {
    private final String tag;

    public L(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public void d(String msg) {
        if (BuildConfig.LOG_TAG) {
            // String.valueOf turns a null message into the text null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void e(String msg) {
        if (BuildConfig.LOG_TAG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
