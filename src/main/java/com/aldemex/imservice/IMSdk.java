/*
 * Gives apps a static entry point to IMService through the IMConnectionInterface proxy obtained on
 * binding. Settings and receivers passed in before the binding completes are kept in static
 * fields. They are replayed when onServiceConnected arrives, and after that calls go straight
 * through the proxy.
 */
package com.aldemex.imservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * 外部提供的操作接口
 */
public class IMSdk {
    private static IMConnectionInterface connectionInterface;
    // 服务绑定完成前传入的参数与监听，绑定后补上
    private static String ip;
    private static int port;
    private static String appId;
    private static String userId;
    private static final ArrayList<IOnMessageReceiver> listeners = new ArrayList<>();

    /**
     * 打开服务
     */
    public static void startIMService(Context context) {
        Intent intent = new Intent(context, IMService.class);
        // Each call binds with a new connection object, and the proxy is only usable once
        // onServiceConnected fires.
        context.bindService(intent, new IMServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化
     */
    public static void registerIM(String ip, int port, String appId, String userId) {
        // The values are stored even when connected, so a later onServiceConnected can replay
        // them.
        IMSdk.ip = ip;
        IMSdk.port = port;
        IMSdk.appId = appId;
        IMSdk.userId = userId;
        if (connectionInterface != null) {
            try {
                connectionInterface.initIM(ip, port, appId, userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addListener(IOnMessageReceiver listener) {
        if (connectionInterface != null) {
            try {
                connectionInterface.addOnMessageReceiver(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Receivers are buffered here until the binding completes; onServiceConnected forwards
            // them and empties this list.
            listeners.add(listener);
        }
    }

    private static class IMServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectionInterface = IMConnectionInterface.Stub.asInterface(service);
            if (ip != null) {
                registerIM(ip, port, appId, userId);
            }
            for (IOnMessageReceiver listener : listeners) {
                // connectionInterface is already set at this point, so addListener forwards the
                // receiver instead of appending to the list being iterated, which would throw
                // ConcurrentModificationException.
                addListener(listener);
            }
            listeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
