// Stand-in for org.kymjs.chat.widget.KJChatKeyboard (library not served by any reachable registry): code-built chat input bar.
package org.kymjs.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

import org.kymjs.chat.OnOperationListener;
import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;

/** Button tags: "send", "more", "emoji", "backspace", "function0", "face0".."faceN". */
public class KJChatKeyboard extends LinearLayout {
    private static final int FIXED_PANEL_BUTTONS = 3;
    private final EditText editText;
    private final HorizontalScrollView panelScroll;
    private final LinearLayout panel;
    private OnOperationListener listener;

    public KJChatKeyboard(Context context) {
        this(context, null);
    }

    public KJChatKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        panelScroll = new HorizontalScrollView(context);
        panel = new LinearLayout(context);
        LinearLayout bar = new LinearLayout(context);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        button(bar, "+", "more", v -> {
            boolean show = !isShow();
            panelScroll.setVisibility(show ? VISIBLE : GONE);
            if (show) {
                hideKeyboard(getContext());
            }
        });
        editText = new EditText(context);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        button(bar, "发送", "send", v -> {
            if (listener != null) {
                listener.send(editText.getText().toString());
            }
            editText.setText("");
        });
        panelScroll.setVisibility(GONE);
        addView(panelScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panelScroll.addView(panel);
        // The panel offers one fixed emoji, a backspace and one function button (index 0), unlike
        // the library's keyboard, which pages through a full emoji set.
        button(panel, "😀", "emoji", v -> {
            if (listener != null) {
                listener.selectedEmoji(new Emojicon("😀"));
            }
        });
        button(panel, "⌫", "backspace", v -> {
            if (listener != null) {
                listener.selectedBackSpace(new Emojicon(""));
            }
        });
        button(panel, "图片", "function0", v -> {
            if (listener != null) {
                listener.selectedFunction(0);
            }
        });
    }

    private Button button(LinearLayout parent, String text, String tag, OnClickListener click) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setTag(tag);
        b.setOnClickListener(click);
        parent.addView(b);
        return b;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }

    /** Replaces the face buttons: one per folder path, labelled with the folder name. */
    public void setFaceData(List<String> faceFolders) {
        panel.removeViews(FIXED_PANEL_BUTTONS, panel.getChildCount() - FIXED_PANEL_BUTTONS);
        if (faceFolders == null) {
            return;
        }
        for (int i = 0; i < faceFolders.size(); i++) {
            final String path = faceFolders.get(i);
            // Each face button sends the folder path itself as the Faceicon, whereas the library
            // lists the images inside each folder and sends the path of the one picked.
            button(panel, new File(path).getName(), "face" + i, v -> {
                if (listener != null) {
                    listener.selectedFace(new Faceicon(path));
                }
            });
        }
    }

    public boolean isShow() {
        return panelScroll.getVisibility() == VISIBLE;
    }

    public void hideLayout() {
        panelScroll.setVisibility(GONE);
    }

    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public EditText getEditTextBox() {
        return editText;
    }
}
