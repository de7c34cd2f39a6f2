/*
 * Hosts the three-tab main screen and drives the instant-messaging session. On start it binds the
 * IM service, and once bound it initializes and connects the socket using the server address and
 * IDs from the launching intent, then listens for messages on a binder thread. A registration
 * reply triggers the offline-message request and the heartbeat timer. A chat message is stored in
 * the database, refreshes the message tab and the unread badge through runOnUiThread, and is
 * rebroadcast under a permission. onResume recomputes the badge from the database, and onDestroy
 * cancels the heartbeat, unbinds the service and unregisters the network receiver.
 */
package com.aldemex.imservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldemex.framework.update.UpdateManager;
import com.aldemex.imservice.adapters.FragmentAdapter;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.fragments.FriendFragment;
import com.aldemex.imservice.fragments.MeFragment;
import com.aldemex.imservice.fragments.MsgFragment;
import com.aldemex.imservice.uis.base.BaseActivity;
import com.aldemex.imservice.update.VKIMUpdaatePrompter;
import com.aldemex.imservice.utils.FinishLogic;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.Tools;
import com.aldemex.imservice.views.ContainerViewPager;
import com.aldemex.imservice.views.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {


    private TitleView tv_title;
    private RadioGroup rg_tabs;
    private List<Fragment> lists;
    private String[] titles;
    private ContainerViewPager vp;
    private MsgFragment msgFragment;
    /**
     * Sum of unread counts over all conversations; it is written only on the UI thread, in
     * onResume and in the runnable posted by the message callback.
     */
    private int unReadNum;
    private TextView tv_main_point;
    private final L l = new L(MainActivity.class);
    private IMConnectionInterface connectionInterface;
    /**
     * Heartbeat timer; replaced on each successful registration reply and cancelled on exit and in
     * onDestroy.
     */
    private Timer timer;
    private String appId = "";
    private String clientId = "";
    private String otherAppId = "YOUR_OTHER_APP_ID";
    private IMServiceConnection imServiceConnection;

    /**
     * Server address from the launching intent; port falls back to 8080 when its extra is absent.
     */
    private String iP = "";
    private int port;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_main;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        //执行检测更新接口
        UpdateManager.create(this).setManual(true).setPrompter(new VKIMUpdaatePrompter(this)).check();
        // Must run before the adapter is set, because it builds the fragment list and titles that
        // the adapter receives.
        initViewAndData();
        vp.setAdapter(new FragmentAdapter(getSupportFragmentManager(), lists, titles));
        rg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Each tab button carries its page index as its tag, so a button tagged "1" shows
                // page 1 (friends) and its title; a tag that is not an integer throws
                // NumberFormatException.
                int position = Integer.valueOf(group.findViewById(checkedId).getTag().toString());
                // false switches pages without the smooth-scroll animation.
                vp.setCurrentItem(position, false);
                tv_title.setTitle(titles[position]);
            }
        });
        // Binding is asynchronous: the socket is set up later, in onServiceConnected, not here.
        startIMService();
        // The local service is started rather than bound, so this binding does not control its
        // lifetime.
        startLocalService();
        // The receiver registered here is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }


    private void initViewAndData() {
        // When an extra is missing, getStringExtra yields null for ip, clientID or appID, and that
        // null is passed unchanged to initIM.
        iP = getIntent().getStringExtra("ip");
        port = getIntent().getIntExtra("port", 8080);
        clientId = getIntent().getStringExtra("clientID");
        appId = getIntent().getStringExtra("appID");
        tv_title = (TitleView) findViewById(R.id.v_fitsSystemWindows);
        tv_main_point = (TextView) findViewById(R.id.iv_main_msg_point);
        vp = (ContainerViewPager) findViewById(R.id.vp);
        rg_tabs = (RadioGroup) findViewById(R.id.rg_tabs);
        lists = new ArrayList<>();
        // Fragment order must match the titles and the tab tags: index 0 messages, 1 friends, 2
        // me. msgFragment is kept so it can be refreshed after new messages.
        msgFragment = new MsgFragment();
        lists.add(msgFragment);
        lists.add(new FriendFragment());
        lists.add(new MeFragment());
        titles = new String[]{
                getResources().getString(R.string.main_tab_msg),
                getResources().getString(R.string.main_tab_friend),
                getResources().getString(R.string.main_tab_me)};
        tv_title.setTitle(titles[vp.getCurrentItem()]);
    }


    //REGION :链接服务器


    private class IMServiceConnection implements ServiceConnection {

        /**
         * Called on the main thread once binding succeeds; the binder is wrapped in the
         * IMConnectionInterface proxy before registerSocket uses it.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            l.e("[IMServer]connect:IM Service connected");
            connectionInterface = IMConnectionInterface.Stub.asInterface(service);

            l.e("====>" + service.toString());
            registerSocket(iP, port);
        }

        /**
         * Only logs; connectionInterface keeps whatever value it had.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            l.e("[IMServer]connect:IM Service disconnected");
        }
    }

    /**
     * 链接服务器
     */
    private void startIMService() {
        // Kept in a field so onDestroy can unbind the same connection object.
        imServiceConnection = new IMServiceConnection();
        Intent intent = new Intent(this, IMService.class);
        bindService(intent, imServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private void startLocalService() {
        Intent intent = new Intent(this, IMLocalService.class);
        startService(intent);
    }

    /**
     * 注册到服务器
     */
    private void registerSocket(String ip, int port) {
        // Exceptions from the remote calls, RemoteException included, reach the outer catch and
        // are only logged.
        try {
            if (connectionInterface != null) {

                // initIM must come before connect so the service has the server and identities;
                // the receiver is added after connecting.
                connectionInterface.initIM(ip, port, appId, clientId);
                connectionInterface.connect();

                // The stub's onReceive runs on a binder thread, not the UI thread, so every view
                // change below is posted with runOnUiThread.
                connectionInterface.addOnMessageReceiver(new IOnMessageReceiver.Stub() {
                    @Override
                    public void onReceive(IMMessage message) throws RemoteException {
                        l.e("[MainActivity]addOnMessageReceiver:" + message.getData());
                        // Null or empty payloads are ignored.
                        if (message.getData() != null && !"".equals(message.getData())) {

                            // 1.判断socket消息返回的状态是否注册成功
                            try {
                                JSONObject jsonobject = new JSONObject(message.getData());
                                // optString returns an empty string for a missing key, so frames
                                // without these fields fall through instead of throwing.
                                if (jsonobject.optString("status").equals("success") && jsonobject.optString("messageType").equals("socketRegisterReply")) {
                                    // After a successful registration reply, offline messages are
                                    // requested and the heartbeat is (re)started; return stops
                                    // further handling of this frame.
                                    getOffLineMsg(getAppId(), getClientId());
                                    startTimer();
                                    return;
                                }


                                // 2.通知更新消息列表
                                if (!jsonobject.optString("senderID").equals("")) {

                                    // Any frame with a non-empty senderID is treated as an
                                    // incoming chat message: isSend 0 marks it as received, with
                                    // the current user as owner and the sender as the other party.
                                    MessageBean mb = new MessageBean();
                                    mb.setUserID(getClientId());
                                    mb.setAppID(getAppId());
                                    mb.setUserIcon("");
                                    mb.setfUserID(jsonobject.optString("senderID"));
                                    mb.setfAppID(jsonobject.optString("senderAppID"));
                                    mb.setfUserIcon("");
                                    mb.setContentType(jsonobject.optString("contentType"));
                                    mb.setContent(jsonobject.optString("content"));
                                    mb.setGroupID("");
                                    mb.setIsSend(0);
                                    mb.setMessageID("110");
                                    mb.setMessageType(jsonobject.optString("messageType"));
                                    mb.setTitle("获取标题");
                                    // sendTime is expected in the form yyyy-MM-dd HH:mm:ss before
                                    // it becomes the stored timestamp.
                                    long stampTime = Tools.StringToTime(jsonobject.optString("sendTime"), "yyyy-MM-dd HH:mm:ss");
                                    mb.setTimestamp(stampTime);
                                    // The conversation row is written before the message itself,
                                    // both keyed by the current client and the sender.
                                    DbTools.insConversationToDb(getClientId(), jsonobject.optString("senderID"), mb);
                                    DbTools.insMessageToDb(mb, false);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            msgFragment.refresh(false);
                                        }
                                    });
                                    // Conversations are read after the insert, so the new message
                                    // counts toward the sum.
                                    List<MessageBean> datas = DbTools.getConversationFromDb(getClientId());
                                    int sum = 0; // 在 binder 线程求和，交给 UI 线程写入 unReadNum
                                    for (MessageBean obj : datas) {
                                        sum = sum + obj.getUnReadNum();
                                    }
                                    final int num = sum;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            unReadNum = num;
                                            // Badge rule: 0 hides it; 1 to 99 shows the number at
                                            // text size 11; above 99, e.g. 150, shows "99+" at
                                            // size 9.
                                            if (unReadNum == 0) {
                                                tv_main_point.setVisibility(View.GONE);
                                            } else {
                                                tv_main_point.setVisibility(View.VISIBLE);
                                                if (unReadNum > 99) {
                                                    tv_main_point.setTextSize(9);
                                                } else {
                                                    tv_main_point.setTextSize(11);
                                                }
                                                tv_main_point.setText(unReadNum > 99 ? "99+" : unReadNum + "");
                                            }
                                        }
                                    });


                                    // The received IMMessage is rebroadcast, and only receivers
                                    // holding the HAVE_MSG permission get it.
                                    Intent intent = new Intent();
                                    intent.setAction("com.aldemex.have_msg");
                                    intent.putExtra("HAVE_MSG", message);
                                    sendBroadcast(intent, "com.aldemex.imservice.permission.HAVE_MSG");

                                } else {
                                    // Frames with no senderID that are not a registration reply
                                    // are only logged.
                                    l.e("解析到一条非聊天消息");
                                }


                            } catch (JSONException e) {
                                // Payloads that are not a JSON object are logged and dropped.
                                l.e("解析到无用的 socket 消息");
                                e.printStackTrace();
                            }


                        }

                    }
                });
            } else {
                l.e("connectionInterface is null");
            }
        } catch (Exception e) {
            l.e("registerSocket is failed");
            e.printStackTrace();
        }
    }


    // 获取离线消息

    private void getOffLineMsg(String APPid, String UserId) {
        // Query parameters appID and userID for the offline-message GET.
        HashMap<String, Object> params = new HashMap<>();
        params.put("appID", APPid);
        params.put("userID", UserId);


        NetworkUtil.getInstance().doGetRequest(Url.offLineUrl, params, new NetworkUtil.Callback() {
            @Override
            public void onResult(String result) {
                // The response is only logged; nothing from it is stored or shown.
                l.e("离线消息===》" + result);


            }

            @Override
            public void onFailure(String errMsg) {
                l.e("离线消息===error===》" + errMsg);

            }
        });
    }




    /**********************
     * 链接服务器部分   END
     ***********************/

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before summing, so the badge reflects the database on each resume instead of
        // accumulating.
        unReadNum = 0;
        List<MessageBean> datas = DbTools.getConversationFromDb(getClientId());
        for (MessageBean mb : datas) {
            unReadNum += mb.getUnReadNum();
        }
        // Same badge rule as in the message callback: hidden at 0, "99+" at size 9 above 99,
        // otherwise the number at size 11.
        if (unReadNum == 0) {
            tv_main_point.setVisibility(View.GONE);
        } else {
            tv_main_point.setVisibility(View.VISIBLE);
            if (unReadNum > 99) {
                tv_main_point.setTextSize(9);
            } else {
                tv_main_point.setTextSize(11);
            }
            tv_main_point.setText(unReadNum > 99 ? "99+" : unReadNum + "");
        }
        // Any exception from the refresh is printed and ignored, so resume still completes.
        try {
            msgFragment.refresh(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 主界面退出按钮监听
     */
    private final FinishLogic FINISH_LOGIC = new FinishLogic() {

        @Override
        public void onFinish() {
            // Stops the heartbeat before exiting, so the timer thread stops sending.
            if (timer != null) {
                timer.cancel();
            }
            exit();
        }

        @Override
        public void touchAgain() {
            // Asks the user to press back again.
            Toast.makeText(MainActivity.this, getResources().getString(R.string.main_quite_again), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onBackPressed() {
        // Back presses go to FINISH_LOGIC instead of the default finish.
        FINISH_LOGIC.onKeyBack();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        // Unbinds the connection made in startIMService and unregisters the receiver registered in
        // init; IMLocalService is not stopped here.
        unbindService(imServiceConnection);
        unregisterReceiver(networkReceiver);
    }


    /**
     * Both IDs come from the launching intent and are used by registerSocket, the message callback
     * and onResume.
     */
    public String getClientId() {
        return clientId;
    }

    public String getAppId() {
        return appId;
    }


    /**
     * Only logs network changes; no reconnect is triggered from here.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //wifi信息发生变化
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //获取当前wifi状态
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // The state extra defaults to 0 when absent.
                Log.e("TAG", "wifiState:" + wifiState);
                // The disabled and disabling cases take no action.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                }
            }
            //监听wifi连接状态
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Only CONNECTED counts as connected; connecting, suspended and other states
                    // log false.
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;

                    Log.e("TAG", "isConnected:" + isConnected);
                }
            }
            //监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo activeNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (activeNetInfo != null) {
                    // A connected, available wifi or mobile network logs a connect message. Any
                    // other state logs a disconnect, with an empty type label for types other than
                    // wifi and mobile.
                    if (NetworkInfo.State.CONNECTED == activeNetInfo.getState() && activeNetInfo.isAvailable()) {
                        if ((activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) || (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                            Log.i("TAG", getConnectionType(activeNetInfo.getType()) + "连上");
                        }
                    } else {
                        Log.i("TAG", getConnectionType(activeNetInfo.getType()) + "断开");
                    }
                }
            }

        }
    };

    /**
     * Maps a network type to a display label; types other than mobile and wifi give an empty
     * string.
     */
    private String getConnectionType(int type) {
        String connType = "";
        //mobile 3G Data Network
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        }
        //wifi
        else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }


    private void startTimer() {

        if (timer != null) { // 重连后会再次注册成功，先停掉旧的心跳
            timer.cancel();
        }
        // Timer runs its task on a background thread, so the heartbeat never blocks the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                l.e("*************>>>>>>> 心跳");
                // The heartbeat is skipped until the service proxy exists.
                if (connectionInterface != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The heartbeat body is {"messageType":"heartBit"}; Packet only carries
                        // the string into an IMMessage.
                        jsonObject.put("messageType", "heartBit");
                        Packet packet = new Packet();
                        packet.setData(jsonObject.toString());
                        connectionInterface.sendMessage(new IMMessage(packet.getData()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        l.e("心跳-------报错");
                        e.printStackTrace();
                    }

                }
            }
            // 30秒后开始，每35秒发送一次心跳
        }, 1000 * 30, 1000 * 35);


    }


}
