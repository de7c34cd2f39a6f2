/*
 * Tests of the login screen. submit fills the three fields and taps the button. On success the
 * tests check the main screen intent and the saved user; on each refusal they check the toast and
 * that no screen was started and no user saved.
 */
package com.aldemex.imservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.uis.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        // Restores the server info URL that loginRefusesMissingFieldsNetworkAndServer points at a
        // missing path.
        Url.serverInfoUrl = Url.baseUrl + "/stateserver/getIMServerInfo";
    }

    private void submit(String clientId, String appId, String password) {
        ((EditText) login.findViewById(R.id.et_clientid)).setText(clientId);
        ((EditText) login.findViewById(R.id.et_appid)).setText(appId);
        EditText et_password = (EditText) login.findViewById(R.id.et_password);
        et_password.setText(password);
        ((ViewGroup) et_password.getParent()).getChildAt(3).performClick();
    }

    @Test
    public void loginOpensMainAndSavesUser() throws Exception {
        submit("ivan", "app1", "secret");
        // Login finishes asynchronously, so the test polls until a started activity appears.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ivan", main.getStringExtra("clientID"));
        assertEquals("app1", main.getStringExtra("appID"));
        // The port handed to the main screen must equal the port the test socket server listens
        // on.
        assertEquals((int) Integer.getInteger("im.socket.port"), main.getIntExtra("port", 0));
        assertEquals("ivan", DbTools.selectUserFromDb().getUserID());
    }

    @Test
    public void loginRefusesMissingFieldsNetworkAndServer() throws Exception {
        submit("ivan", "app1", " ");
        // A password of only a space is refused at once, so the toast can be checked without
        // waiting.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        Url.serverInfoUrl = Url.baseUrl + "/stateserver/none";
        submit("ivan", "app1", "secret");
        TestSupport.waitFor(() -> "服务异常，攻城狮正在努力".equals(ShadowToast.getTextOfLatestToast()));

        // The network is removed last so the earlier submits could reach the server; with no
        // network the refusal is immediate.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit("ivan", "app1", "secret");
        assertEquals("无网络，请配置网络连接", ShadowToast.getTextOfLatestToast());
        // None of the three refused submits started the main screen or saved a user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(DbTools.selectUserFromDb());
    }
}
