/*
 * Shows the signed-in user's profile page: an avatar, the client ID as the name, the app version
 * and a sign-out button. onViewCreated wires the views and loads the avatar through Glide;
 * loadData only logs. Tapping the unregister button releases IMManager, opens LoginActivity and
 * finishes the host activity. The two rows also register this fragment as their click listener,
 * but onClick only acts on the button.
 */
package com.aldemex.imservice.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldemex.imservice.IMManager;
import com.aldemex.imservice.ImApplication;
import com.aldemex.imservice.MainActivity;
import com.aldemex.imservice.R;
import com.aldemex.imservice.fragments.base.BaseFragment;
import com.aldemex.imservice.uis.LoginActivity;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.Tools;

import org.kymjs.kjframe.widget.RoundImageView;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private final L l = new L(MeFragment.class);
    private TextView tv_userName;
    private RoundImageView riv_userAvatar;
    private TextView tv_versionName;
    private Button bt_unRegister;
    private RelativeLayout rl_userInfo;
    private RelativeLayout rl_userSet;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        isPerpared = true;
        l.e("=====》加载图片");
        // The avatar always comes from this one fixed remote image, not from the user's data.
        Glide.with(getActivity())
                .load("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1504613891875&di=476f024b59486dd9ee9fb102dc2f42c0&imgtype=0&src=http%3A%2F%2Fu1.tdimg.com%2F8%2F240%2F238%2F_102927590024754832800755786169924053168.jpg")
                .into(riv_userAvatar);

    }

    private void initView(View view) {
        rl_userInfo = (RelativeLayout) view.findViewById(R.id.rl_user_info);
        rl_userSet = (RelativeLayout) view.findViewById(R.id.rl_user_set);


        riv_userAvatar = (RoundImageView) view.findViewById(R.id.riv_user_avatar);
        tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
        bt_unRegister = (Button) view.findViewById(R.id.bt_unregister);
        tv_versionName = (TextView) view.findViewById(R.id.tv_version_name);
        // The host must be a MainActivity; the shown name is its client ID.
        tv_userName.setText(((MainActivity) getActivity()).getClientId());
        // The version text is built from Tools.getLocalVersionName using the application context
        // held in ImApplication.AppCon.
        tv_versionName.setText("版本号：" + Tools.getLocalVersionName(ImApplication.AppCon));

        rl_userInfo.setOnClickListener(this);
        rl_userSet.setOnClickListener(this);
        bt_unRegister.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        if (isPerpared && isVisable) {
            l.e("加载数据=========>");
        }
    }

    @Override
    public void onClick(View view) {
        // Only the unregister button has a case; clicks on the two rows fall through and do
        // nothing.
        switch (view.getId()) {
            case R.id.bt_unregister:
                // IMManager is released before the login screen starts, and finishing the host
                // removes it from the back stack so Back does not return to it.
                IMManager.getInstance().release();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;

        }
    }
}
