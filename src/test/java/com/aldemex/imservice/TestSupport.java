package com.aldemex.imservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import server.ChatServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server at im.baseUrl (ports from the pom), and waiting for what background threads post.
 */
public class TestSupport {
    public static final byte[] APK = "a new version of the app".getBytes();
    private static ChatServer server;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized void startServer() throws IOException {
        if (server == null) {
            File apk = File.createTempFile("update", ".apk");
            apk.deleteOnExit();
            FileOutputStream out = new FileOutputStream(apk);
            out.write(APK);
            out.close();
            server = new ChatServer(URI.create(Url.baseUrl).getPort(), Integer.getInteger("im.socket.port"), "1.0.6", apk);
            server.start();
        }
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Hands IMService's binder to bindService, as the host does. */
    public static void bindableIMService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class),
                Robolectric.buildService(IMService.class).create().get().onBind(new Intent(app, IMService.class)));
    }
}
