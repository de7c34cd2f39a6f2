/*
 * ViewPager that neither intercepts nor consumes touches, so swipes never turn pages and touch
 * events reach the page content.
 */
package com.aldemex.imservice.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 只由底部标签切换、不随手指滑动的 ViewPager
 */
public class ContainerViewPager extends ViewPager {

    public ContainerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
