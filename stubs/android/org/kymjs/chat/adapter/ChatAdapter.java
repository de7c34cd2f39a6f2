// Stand-in for org.kymjs.chat.adapter.ChatAdapter (library not served by any reachable registry): code-built chat rows.
package org.kymjs.chat.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.kymjs.chat.OnChatItemClickListener;
import org.kymjs.chat.bean.Message;

public class ChatAdapter extends BaseAdapter {
    private final Context context;
    private List<Message> datas;
    private final OnChatItemClickListener listener;

    public ChatAdapter(Context context, List<Message> datas, OnChatItemClickListener listener) {
        this.context = context;
        this.datas = datas;
        this.listener = listener;
    }

    public void refresh(List<Message> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Message msg = datas.get(position);
        // Rows are built in code and show no avatar or send time, unlike the library's adapter,
        // which inflates its own left and right row layouts that include both.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        row.removeAllViews();
        row.setGravity((msg.getIsSend() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        row.setPadding(16, 8, 16, 8);
        View content;
        if (msg.getType() == 1) {
            ImageView image = new ImageView(context);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(msg.getContent(), opts);
            opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 400);
            opts.inJustDecodeBounds = false;
            image.setImageBitmap(BitmapFactory.decodeFile(msg.getContent(), opts));
            image.setAdjustViewBounds(true);
            image.setMaxWidth(400);
            image.setMaxHeight(400);
            content = image;
        } else {
            TextView text = new TextView(context);
            text.setText(msg.getContent());
            content = text;
        }
        TextView state = new TextView(context);
        // "sending" for 3, "send failed" for 2, hidden otherwise
        state.setText(msg.getState() == 3 ? "发送中" : "发送失败");
        state.setVisibility(msg.getState() == 3 || msg.getState() == 2 ? View.VISIBLE : View.GONE);
        state.setPadding(8, 0, 8, 0);
        row.addView(msg.getIsSend() ? state : content);
        row.addView(msg.getIsSend() ? content : state);
        row.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (msg.getType() == 1) {
                listener.onPhotoClick(position);
            } else if (msg.getType() == 2) {
                listener.onFaceClick(position);
            } else {
                listener.onTextClick(position);
            }
        });
        return row;
    }
}
