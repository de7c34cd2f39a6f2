/*
 * Checks under Robolectric that the SDK reaches IMService through its binder, and that the
 * watchdog brings IMService back when it is not running. The first test makes bindService hand
 * back IMService's binder. It then has the SDK register and add a listener, and drains the main
 * looper so the queued bind completes. Only then does it connect and wait for the server's
 * register reply to reach the listener. The second test fakes the running-service list to check
 * AppUtil.isServiceRunning both ways, then creates IMLocalService and waits until IMService has
 * been started.
 */
package com.aldemex.imservice;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends TestSupport {

    @Test
    public void sdkRegistersAndListensThroughTheBinder() throws Exception {
        // Must happen before the main looper is idled below, since that is when the bind queued by
        // startIMService looks up the binder for IMService's component.
        TestSupport.bindableIMService();
        IMSdk.startIMService(RuntimeEnvironment.getApplication()); // binds later, on the main looper
        IMSdk.registerIM("127.0.0.1", Integer.getInteger("im.socket.port"), "app", "sdkUser");
        // A thread-safe list, because the callback fills it while waitFor reads it in a polling
        // loop.
        List<String> received = new CopyOnWriteArrayList<>();
        IMSdk.addListener(new IOnMessageReceiver.Stub() {
            @Override
            public void onReceive(IMMessage message) {
                received.add(message.getData());
            }
        });
        // Running the queued bind here delivers the registration and the listener to IMService
        // before connect() opens the socket.
        shadowOf(Looper.getMainLooper()).idle();
        IMManager.getInstance().connect();
        // waitFor idles the looper every 20 ms for up to 10 s; this exact JSON is what a
        // successful socket registration delivers to the listener.
        TestSupport.waitFor(() -> received.contains("{\"messageType\":\"socketRegisterReply\",\"status\":\"success\"}"));
    }

    @Test
    public void watchdogBindsIMServiceWhenItIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, IMService.class);
        // setServices replaces the list the ActivityManager reports, so the check must be true
        // with IMService listed and false with the empty list.
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(AppUtil.isServiceRunning(app, "com.aldemex.imservice.IMService"));
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        assertFalse(AppUtil.isServiceRunning(app, "com.aldemex.imservice.IMService"));

        // Created while the list is still empty, so IMLocalService should start IMService; the
        // test passes once the application records a started service of that class.
        Robolectric.buildService(IMLocalService.class).create();
        TestSupport.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent().getClassName().equals(IMService.class.getName())));
    }
}
