/*
 * Drives SplashActivity through three outcomes: no saved user, a saved user the server refuses,
 * and a saved user that logs in. Each test waits until the splash is finishing and then inspects
 * the Intent it started. saveUser writes to the local database and must run before the activity is
 * created, since the splash reads the saved user on startup.
 */
package com.aldemex.imservice;

import android.content.Intent;

import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.uis.LoginActivity;
import com.aldemex.imservice.uis.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void splashWithoutSavedUserOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TestSupport.waitFor(splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes a user to the app database so SplashActivity finds one; it must precede
     * setupActivity.
     */
    private static void saveUser() {
        FriendBean user = new FriendBean();
        user.setUserID("alice");
        user.setAppID("app1");
        DbTools.insertUserToDb(user);
    }

    @Test
    public void splashOpensLoginWhenTheServerRefusesTheSavedUser() throws Exception {
        saveUser();
        // Points the server-info lookup away from getIMServerInfo so the saved user is refused;
        // the finally restores it because Url's fields are static and shared by every later test
        // in the same JVM.
        Url.serverInfoUrl = Url.baseUrl + "/stateserver/none";
        try {
            // The refused user ends at the same login screen as having no user, so the first
            // test's body serves as the check.
            splashWithoutSavedUserOpensLogin();
        } finally {
            Url.serverInfoUrl = Url.baseUrl + "/stateserver/getIMServerInfo";
        }
    }

    @Test
    public void splashLogsSavedUserInAndOpensMain() throws Exception {
        saveUser();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TestSupport.waitFor(splash::isFinishing);
        // getNextStartedActivity removes the Intent from the shadow's queue, so it is read once
        // and kept.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("alice", main.getStringExtra("clientID"));
        assertEquals("app1", main.getStringExtra("appID"));
        // The address and port passed on come from the server-info answer; the port is the
        // im.socket.port property the server in TestSupport listens on.
        assertEquals("127.0.0.1", main.getStringExtra("ip"));
        assertEquals((int) Integer.getInteger("im.socket.port"), main.getIntExtra("port", 0));
    }
}
