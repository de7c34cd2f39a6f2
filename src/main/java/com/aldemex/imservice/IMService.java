/*
 * Exposes the IM connection to clients through an IMConnectionInterface binder. Each binder call
 * is forwarded to the process-wide IMManager singleton, and outgoing IMMessages are wrapped as
 * Packets. Destroying the service releases that manager.
 */
package com.aldemex.imservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

public class IMService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new IMBinder();
    }

    private class IMBinder extends IMConnectionInterface.Stub {
        @Override
        public void initIM(String ip, int port, String appId, String userId) throws RemoteException {
            IMManager.getInstance().initIM(ip, port, appId, userId);
        }

        @Override
        public void connect() throws RemoteException {
            IMManager.getInstance().connect();
        }

        @Override
        public void sendMessage(IMMessage message) throws RemoteException {
            Packet packet = new Packet();
            packet.setData(message.getData());
            IMManager.getInstance().sendMessage(packet);
        }

        @Override
        public void addOnMessageReceiver(IOnMessageReceiver listener) throws RemoteException {
            IMManager.getInstance().addOnMessageReceiveListener(listener);
        }

        @Override
        public void release() throws RemoteException {
            IMManager.getInstance().release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The singleton outlives the service, so release closes its socket, clears receivers and
        // drops pending reconnects.
        IMManager.getInstance().release();
    }
}
