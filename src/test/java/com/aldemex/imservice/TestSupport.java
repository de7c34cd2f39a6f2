package com.aldemex.imservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.ChatServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server at im.baseUrl (ports from the pom), the IM connection released
 * after each test, and waiting for what background threads post.
 */
public abstract class TestSupport {
    public static final byte[] APK = "a new version of the app".getBytes();
    private static ChatServer server;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startServer() throws IOException {
        synchronized (TestSupport.class) {
            if (server != null) {
                return;
            }
            File apk = File.createTempFile("update", ".apk");
            apk.deleteOnExit();
            FileOutputStream out = new FileOutputStream(apk);
            out.write(APK);
            out.close();
            server = new ChatServer(URI.create(Url.baseUrl).getPort(), Integer.getInteger("im.socket.port"), "1.0.6", apk);
            server.start();
        }
    }

    /** The stand-in server closes every IM socket. */
    public static void dropConnections() {
        server.dropConnections();
    }

    @After
    public void releaseIM() {
        IMManager.getInstance().release();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The stand-in server's answer to a GET of the path. */
    public static String http(String path) throws IOException {
        return new Scanner(new URL(Url.baseUrl + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    public static boolean online(String userID) throws IOException {
        return http("/stateserver/getOnlineList").contains("\"userID\":\"" + userID + "\"");
    }

    /** MainActivity as LoginActivity opens it for the user of app1, connected to the IM server. */
    public static MainActivity main(String userID) throws Exception {
        bindableIMService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", (int) Integer.getInteger("im.socket.port"))
                .putExtra("clientID", userID).putExtra("appID", "app1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> online(userID));
        return main;
    }

    /** Hands IMService's binder to bindService, as the host does. */
    public static void bindableIMService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class),
                Robolectric.buildService(IMService.class).create().get().onBind(new Intent(app, IMService.class)));
    }
}
