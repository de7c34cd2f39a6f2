/*
 * Lists the conversations stored in the local database, each with a name, last content, time and
 * an unread badge, and opens a chat on tap. A load runs as soon as the view is created, again when
 * loadData sees the fragment prepared and visible, and on pull-to-refresh or a retry tap. Each
 * refresh reads the conversations on a new background thread and hands the result back through
 * runOnUiThread. datas is shared between those threads: the worker writes it before posting, and
 * the UI thread reads it afterwards. A tap builds the user and partner FriendBean pair from
 * MainActivity's IDs and the message's f fields.
 */
package com.aldemex.imservice.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.aldemex.imservice.MainActivity;
import com.aldemex.imservice.R;
import com.aldemex.imservice.adapters.BaseRecyclerViewAdapter;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.fragments.base.BaseFragment;
import com.aldemex.imservice.uis.ChatActivity;
import com.aldemex.imservice.utils.GlideRoundTransform;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.Tools;
import com.aldemex.imservice.views.ContentStatusView;
import com.aldemex.imservice.views.SwipeRefreshLayout;

import java.util.List;

public class MsgFragment extends BaseFragment {
    private final L l = new L(MsgFragment.class);
    private SwipeRefreshLayout srl;
    private ContentStatusView csv;
    private RecyclerView rv;

    /**
     * Holds the result of the last database read; only loadSuccess copies it into the adapter.
     */
    private List<MessageBean> datas;

    /**
     * One row per MessageBean, from layout item_msg_list.
     */
    private BaseRecyclerViewAdapter<MessageBean, MsgViewHolder> msgAdapter = new BaseRecyclerViewAdapter<MessageBean, MsgViewHolder>(R.layout.item_msg_list) {

        @Override
        protected BaseViewHolder getViewHolder(View root, int viewType) {
            return new MsgViewHolder(root);
        }

        @Override
        protected void bindView(MsgViewHolder holder, MessageBean obj, int position, int viewType) {
            holder.tv_con.setText(obj.getContent());
            holder.tv_name.setText(obj.getfUserID());

            l.e("未读消息数：====》" + obj.getUnReadNum());
            // Badge example: 150 unread shows "99+" at size 9, 5 shows "5" at size 11, and 0 hides
            // the badge and clears its text, which is needed because holders are reused across
            // rows.
            if (obj.getUnReadNum() > 0) {
                holder.tv_point.setVisibility(View.VISIBLE);
                if (obj.getUnReadNum() > 99) {
                    holder.tv_point.setTextSize(9);
                } else {
                    holder.tv_point.setTextSize(11);
                }

                holder.tv_point.setText(obj.getUnReadNum() > 99 ? "99+" : "" + obj.getUnReadNum());
            } else {
                holder.tv_point.setVisibility(View.GONE);
                holder.tv_point.setText("");
            }

            // Every row loads the same bundled drawable through the shared options, which add the
            // rounded transform.
            Glide.with(MsgFragment.this.getActivity()).load(R.drawable.icon)
                    .apply(options)
                    .into(holder.iv_icon);
            // The timestamp is turned into display text by Tools.
            holder.tv_time.setText(Tools.TimestampToString(obj.getTimestamp()));
        }

        @Override
        protected void onItemClick(View view, MessageBean obj, int position) {
            Intent intent = new Intent(MsgFragment.this.getActivity(), ChatActivity.class);
            // Both beans carry only an app ID and a user ID; their other fields stay unset.
            FriendBean me = new FriendBean();
            FriendBean chient = new FriendBean();

            me.setAppID(((MainActivity) (MsgFragment.this.getActivity())).getAppId());
            me.setUserID(((MainActivity) (MsgFragment.this.getActivity())).getClientId());
            chient.setAppID(obj.getfAppID());
            chient.setUserID(obj.getfUserID());
            intent.putExtra(ChatActivity.GET_USER_INFO, me);
            intent.putExtra(ChatActivity.GET_FRIEND_INFO, chient);
            startActivity(intent);
        }
    };

    /**
     * Declared after the adapter but assigned during construction, so it is ready before bindView
     * first runs.
     */
    RequestOptions options = new RequestOptions()
            .centerCrop()
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .priority(Priority.HIGH)
            .transform(new GlideRoundTransform());


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        isPerpared = true;
        // The first load runs here without waiting for visibility, so loadData can trigger a
        // second read later.
        refresh(false);   //首次加载
    }

    private void initView(View view) {
        srl = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        rv = (RecyclerView) view.findViewById(R.id.rv);
        csv = (ContentStatusView) view.findViewById(R.id.csv);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(msgAdapter);

        srl.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });


        csv.setOnFaileOnChlickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(false);
            }
        });
    }

    @Override
    protected void loadData() {
        if (isPerpared && isVisable) {
            refresh(false);
        }
    }

    /**
     * Public, so code holding this fragment can also ask for a reload.
     */
    public void refresh(boolean showSwipe) {
        if (showSwipe) {
            srl.setRefreshing(showSwipe);
        }
        csv.progress();
        getData();
    }

    private void getData() {
        final MainActivity activity = (MainActivity) getActivity(); // 线程运行时 Fragment 可能已离开 Activity
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database query is keyed by the signed-in client ID and runs off the main
                // thread.
                datas = DbTools.getConversationFromDb(activity.getClientId());


                // The adapter and views may only be touched on the main thread, so the result is
                // posted back here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any non-empty result fills the list; an empty one shows the empty state
                        // with a message.
                        if (datas.size() > 0) {
                            loadSuccess();
                        } else {
                            loadEmpty("暂无聊天记录");
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * The adapter is cleared and refilled with the full list, then redrawn as a whole.
     */
    private void loadSuccess() {
        srl.setRefreshing(false);
        csv.success();

        msgAdapter.clear();
        msgAdapter.addAll(datas);
        msgAdapter.notifyDataSetChanged();
    }

    /**
     * Turns off the spinner, clears the adapter and status view, and shows the failure state,
     * whose click retries.
     */
    private void loadFailed(String msg) {
        srl.setRefreshing(false);
        msgAdapter.resetUI();
        csv.restUI();
        csv.failed(msg);
    }

    /**
     * Same reset as loadFailed, but ends in the empty state instead of the failure state.
     */
    private void loadEmpty(String msg) {
        srl.setRefreshing(false);
        msgAdapter.resetUI();
        csv.restUI();
        csv.empty(msg);
    }

    /**
     * Only the status view changes; the spinner and the adapter rows are left as they are.
     */
    private void loadError(String msg) {
        csv.failed(msg);
    }

    private class MsgViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder {
        private ImageView iv_icon;
        private TextView tv_name;
        private TextView tv_con;
        private TextView tv_time;
        private TextView tv_point;

        public MsgViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_point = (TextView) itemView.findViewById(R.id.tv_msg_point);
            tv_name = (TextView) itemView.findViewById(R.id.tv_msg_name);
            tv_con = (TextView) itemView.findViewById(R.id.tv_msg_con);
            tv_time = (TextView) itemView.findViewById(R.id.tv_msg_time);
        }
    }

}
