/*
 * Static helpers for the installed version name and for converting between time strings and
 * millisecond timestamps, using the default locale and time zone.
 */
package com.aldemex.imservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * 当前应用的版本名
     */
    public static String getLocalVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package lookup fails, callers get an empty name.
            return "";
        }
    }

    /**
     * 时间字符串转毫秒时间戳，无法解析时取当前时间
     */
    public static long StringToTime(String time, String pattern) {
        try {
            // A new formatter is created on each call, so no SimpleDateFormat instance, which is
            // not thread-safe, is shared between threads.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * 毫秒时间戳转时间字符串
     */
    public static String TimestampToString(long time) {
        // The output has minute precision, so seconds in the timestamp are dropped.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
