/*
 * Status panel laid over content. Each state method first calls restUI to reset the panel, then
 * shows the progress bar or a message, or hides the panel entirely. Clicks on the panel reach the
 * registered listener only while the failed flag is set.
 */
package com.aldemex.imservice.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldemex.imservice.R;

/**
 * 内容状态：加载中、成功（隐藏自己）、空、失败（点击重试）
 */
public class ContentStatusView extends FrameLayout {
    private final View progress;
    private final TextView text;
    private OnClickListener onFailedClick;
    /**
     * True only between a call to failed and the next state change, because restUI clears it.
     */
    private boolean failed;

    public ContentStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_content_status, this);
        progress = findViewById(R.id.csv_progress);
        text = (TextView) findViewById(R.id.csv_text);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks in the loading or empty state stop here.
                if (failed && onFailedClick != null) {
                    onFailedClick.onClick(view);
                }
            }
        });
    }

    public void setOnFaileOnChlickListener(OnClickListener listener) {
        onFailedClick = listener;
    }

    public void progress() {
        restUI();
        progress.setVisibility(VISIBLE);
    }

    public void success() {
        restUI();
        setVisibility(GONE);
    }

    public void empty(String msg) {
        restUI();
        text.setText(msg);
        text.setVisibility(VISIBLE);
    }

    public void failed(String msg) {
        empty(msg + "\n点击重试");
        // The flag is set after empty, because empty calls restUI, which clears it.
        failed = true;
    }

    /**
     * 回到初始状态：显示自己，隐藏其中的内容
     */
    public void restUI() {
        failed = false;
        setVisibility(VISIBLE);
        progress.setVisibility(GONE);
        text.setVisibility(GONE);
    }
}
