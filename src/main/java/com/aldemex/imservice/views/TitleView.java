/*
 * Title bar that inflates its layout into itself and offers chainable setters for the title text
 * and the back button's visibility.
 */
package com.aldemex.imservice.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldemex.imservice.R;

/**
 * 标题栏：标题和返回按钮（布局中 onClick="leftBack"，由所在界面处理）
 */
public class TitleView extends RelativeLayout {
    private final TextView title;
    private final View back;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with this view as root, so its views become children of the bar
        // and findViewById finds them.
        inflate(context, R.layout.view_title, this);
        title = (TextView) findViewById(R.id.title_text);
        back = findViewById(R.id.title_back);
    }

    public TitleView setTitle(String text) {
        title.setText(text);
        return this;
    }

    public TitleView setLeftBack(Activity activity) {
        back.setVisibility(VISIBLE);
        return this;
    }
}
