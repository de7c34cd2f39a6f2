/*
 * Subclass of the support pull-to-refresh layout that adds only the constructor used for XML
 * inflation.
 */
package com.aldemex.imservice.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
