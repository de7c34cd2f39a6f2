/*
 * Keeps IMService alive from a separate service. A Timer first fires 3000 ms after creation and
 * then every 3000 ms, checking by class name whether IMService is running. If it is not running,
 * this service binds to IMService with BIND_AUTO_CREATE, which makes the system create it.
 * onDestroy cancels the timer, so the checks stop.
 */
package com.aldemex.imservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.aldemex.imservice.utils.L;

import java.util.Timer;
import java.util.TimerTask;

public class IMLocalService extends Service {
    private final L l = new L(IMLocalService.class);
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                l.d("[IMServer]IMLocalService:check Remote IMService");
                // The check is keyed by this literal class name, so the string has to follow any
                // rename or move of IMService.
                boolean isRun = AppUtil.isServiceRunning(IMLocalService.this, "com.aldemex.imservice.IMService");
                if (!isRun) {
                    l.d("[IMServer]IMLocalService:IMService is not running");
                    Intent intent = new Intent(IMLocalService.this, IMService.class);
                    // This runs on the Timer's thread, and each check that finds IMService stopped
                    // binds again with a new IMServiceConnection.
                    bindService(intent, new IMServiceConnection(), Context.BIND_AUTO_CREATE);
                } else {
                    l.d("[IMServer]IMLocalService:IMService is running");
                }
            }
        }, 3000, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the scheduled check so no run fires after the service is gone.
        timer.cancel();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so this service offers nothing to bind to.
        return null;
    }

    private class IMServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            l.e("[IMServer]connect:IM Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            l.e("[IMServer]connect:IM Service disconnected");
        }
    }
}
