package com.aldemex.imservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * 外部提供的操作接口
 */
public class IMSdk {
    private static IMConnectionInterface connectionInterface;

    /**
     * 打开服务
     */
    public static void startIMService(Context context) {
        Intent intent = new Intent(context, IMService.class);
        context.bindService(intent, new IMServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化
     */
    public static void registerIM(String ip, int port) {
        if (connectionInterface != null) {
            try {
                connectionInterface.initIM(ip, port, "", "");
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
        }
    }

    private static class IMServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectionInterface = IMConnectionInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
