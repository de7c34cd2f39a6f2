/*
 * Shows the users the server reports as online and opens a chat with one when a row is tapped.
 * Loading starts from loadData once the view exists and the fragment is visible, or from a
 * pull-to-refresh or a tap on the status view's failure state. Each path goes through refresh,
 * which shows progress and posts to the online-users URL. The callback parses the JSON reply into
 * friends, and loadSuccess picks out the signed-in user's own entry into me before refilling the
 * adapter. me is only assigned by that success path, and the click handler sends it to
 * ChatActivity as the user's own info.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.aldemex.imservice.MainActivity;
import com.aldemex.imservice.NetworkUtil;
import com.aldemex.imservice.R;
import com.aldemex.imservice.Url;
import com.aldemex.imservice.adapters.BaseRecyclerViewAdapter;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.fragments.base.BaseFragment;
import com.aldemex.imservice.uis.ChatActivity;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.views.ContentStatusView;
import com.aldemex.imservice.views.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendFragment extends BaseFragment {
    private final L l = new L(FriendFragment.class);
    private SwipeRefreshLayout srl;
    private ContentStatusView csv;
    private RecyclerView rv;
    /**
     * Replaced by a new list at the start of every server reply, before parsing, so the adapter
     * only receives it through loadSuccess.
     */
    private List<FriendBean> friends;
    private String clientId;//登陆人名称
    private String appId;
    /**
     * First entry of the last loaded list whose userID and appID both match clientId and appId; it
     * keeps its previous value, null at first, when no entry matches.
     */
    private FriendBean me;

    private BaseRecyclerViewAdapter<FriendBean, ViewHolder> mAdapter = new BaseRecyclerViewAdapter<FriendBean, ViewHolder>(R.layout.item_friend_list) {

        @Override
        protected BaseViewHolder getViewHolder(View root, int viewType) {
            return new ViewHolder(root);
        }

        @Override
        protected void bindView(ViewHolder holder, FriendBean obj, int position, int viewType) {
            // Rows show the user ID, not userName.
            holder.tv_name.setText(obj.getUserID());

            // Every row loads the same bundled drawable, with the launcher icon shown while
            // loading and on error.
            Glide.with(getActivity())
                    .load(R.drawable.icon)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .priority(Priority.HIGH))
                    .into(holder.iv_icon);
        }

        @Override
        protected void onItemClick(View view, FriendBean obj, int position) {
            if (obj == null) return;
            // This check compares the user ID only, while findMe also compares the app ID.
            if (clientId.equals(obj.getUserID())) {
                Toast.makeText(getActivity(), "无法和自己聊天", Toast.LENGTH_SHORT).show();

            } else {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // me is whatever findMe last found, so it depends on a successful load having run
                // first.
                intent.putExtra(ChatActivity.GET_USER_INFO, me);
                intent.putExtra(ChatActivity.GET_FRIEND_INFO, obj);
                startActivity(intent);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a MainActivity or this cast throws; both IDs are read once here and
        // reused for every later load and click.
        clientId = ((MainActivity) (getActivity())).getClientId();
        appId = ((MainActivity) (getActivity())).getAppId();
        initView(view);
        // Set only after initView has assigned srl, csv and rv, so loadData cannot reach refresh
        // while those are still null.
        isPerpared = true;
    }
    @Override
    protected void loadData() {
        // Both flags must be true: the view must exist and the base class must have marked the
        // fragment visible.
        if(isPerpared&&isVisable){
            refresh(false);
        }
    }
    private void initView(View view) {
        srl = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        csv = (ContentStatusView) view.findViewById(R.id.csv);
        rv = (RecyclerView) view.findViewById(R.id.rv);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(mAdapter);

        // A pull gesture passes true so the spinner is kept on until the load ends.
        srl.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        // Retry from the failure view reloads without the pull spinner.
        csv.setOnFaileOnChlickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(false);
            }
        });
    }

    private void refresh(boolean showSwipe) {
        // The spinner is only switched on when asked; loadSuccess, the non-success branch, the
        // catch block and onFailure all switch it off again.
        if (showSwipe) {
            srl.setRefreshing(showSwipe);
        }
        csv.progress();
        getFirendData();
    }

    private void getFirendData() {
        // Posts an empty body; the reply is handled by either onResult or onFailure below.
        NetworkUtil.getInstance().doPostRequest(Url.onLineUrl, "", new NetworkUtil.Callback() {
            @Override
            public void onResult(String s) {
                try {
                    l.e("==========" + s);
                    friends = new ArrayList<FriendBean>();
                    JSONObject resutlJson = new JSONObject(s);
                    // optString yields "" for a missing key, so a reply without "result" takes the
                    // else branch, while a success reply without a "friends" array makes
                    // getJSONArray throw into the catch.
                    if (resutlJson.optString("result").equals("success")) {
                        JSONArray jsonArray = resutlJson.getJSONArray("friends");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            FriendBean fb = new FriendBean();
                            // A non-object element makes this cast throw, which the catch turns
                            // into a parse error message.
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            fb.setUserID(jsonObject.optString("userID"));
                            fb.setUserName(jsonObject.optString("userName"));
                            fb.setUserIcon(jsonObject.optString("userIcon"));
                            fb.setUserSign(jsonObject.optString("userSign"));
                            fb.setAppID(jsonObject.optString("appID"));

                            friends.add(fb);
                        }

                        for (FriendBean b : friends) {
                            l.e("好友名单：" + b.getUserID() + "====== appID" + b.getAppID());
                        }
                        loadSuccess();
                    } else {
                        l.e("resultCode is no success");
                        // A non-success result is shown as an empty list with a message, not as a
                        // retryable failure.
                        loadFailed("当前无在线用户");
                        srl.setRefreshing(false);
                    }
                } catch (Exception e) {
                    srl.setRefreshing(false);
                    loadError("数据解析出错");
                }
            }

            @Override
            public void onFailure(String s) {
                l.e("error======" + s);
                srl.setRefreshing(false);
                loadError(s);
            }
        });
    }

    /**
     * me is resolved from friends before the list is copied into the cleared adapter, then the
     * whole list is redrawn.
     */
    private void loadSuccess() {
        srl.setRefreshing(false);
        csv.success();

        mAdapter.clear();
        findMe(clientId, appId, friends);
        mAdapter.addAll(friends);
        mAdapter.notifyDataSetChanged();
    }

    private void removeMe(String meId, String meAppId) {
        for (FriendBean fb : friends) {
            if (fb.getUserID().equals(clientId) && fb.getAppID().equals(appId)) {
                friends.remove(fb);
            }
        }
    }

    /**
     * Clears the adapter and status view before showing the empty message, so no stale rows stay
     * visible.
     */
    private void loadFailed(String msg) {
        mAdapter.resetUI();
        csv.restUI();
        csv.empty(msg);
    }

    /**
     * Only the status view changes; the adapter keeps its last rows.
     */
    private void loadError(String msg) {
        csv.failed(msg);
    }

    private class ViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder {
        private ImageView iv_icon;
        private TextView tv_name;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }


    /**
     * Stops at the first match. Example: with userID "a" and appId "x", entries (a,y) then (a,x)
     * give the second one; with no match, me is left unchanged.
     */
    private void findMe(String userID, String appId, List<FriendBean> objs) {
        for (FriendBean ob : objs) {
            if (ob.getUserID().equals(userID) && ob.getAppID().equals(appId)) {
                me = ob;
                break;
            }
        }
    }
}
