/*
 * Start screen that tries an automatic login with the user saved in the database. After a
 * one-second pause on a background thread, it either goes straight to LoginActivity or repeats
 * LoginActivity's server-info request with the saved IDs. Success saves the IDs, opens
 * MainActivity with the returned ip and port, and finishes the splash. Every failure path ends in
 * toLogin.
 */
package com.aldemex.imservice.uis;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.aldemex.imservice.MainActivity;
import com.aldemex.imservice.NetworkUtil;
import com.aldemex.imservice.R;
import com.aldemex.imservice.Url;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private final L l = new L(SplashActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Runs off the main thread, so the pause and the database read do not block
                    // the UI.
                    Thread.sleep(1000);
                    FriendBean fb = DbTools.selectUserFromDb();
                    if (fb != null) {

                        // A user counts as absent only when both IDs are empty. If just one is
                        // empty, the login request is still made with it.
                        if (fb.getAppID().equals("") && fb.getUserID().equals("")){
                            toLogin();
                            return;
                        }
                        login(fb.getUserID(),fb.getAppID() );

                    }else {

                        toLogin();
                    }
                } catch (Exception e) {
                    // Any exception here, such as an interrupted sleep or a null ID field, also
                    // sends the user to the login screen.
                    e.printStackTrace();
                    toLogin();
                }
            }
        }.start();
    }


    private void login(final String clientID, final String appID){

        NetworkUtil.getInstance().doPostRequest(Url.serverInfoUrl, "", new NetworkUtil.Callback() {

            @Override
            public void onResult(String result) {
                try {
                    l.d("login======>" + result);
                    JSONObject  jb = new JSONObject(result);
                    if (jb.optString("result").equals("YES")){

                        String ip = jb.optString("ip");
                        // A missing or non-numeric port throws JSONException, which falls back to
                        // LoginActivity.
                        int port = jb.getInt("port");

                        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                        intent.putExtra("ip",ip);
                        intent.putExtra("port",port);
                        intent.putExtra("clientID",clientID);
                        intent.putExtra("appID",appID);

                        FriendBean data = new FriendBean();
                        data.setAppID(appID);
                        data.setUserID(clientID);
                        // Unlike LoginActivity, this code stores the user before starting
                        // MainActivity, and it finishes the splash so back does not return here.
                        DbTools.insertUserToDb(data);

                        startActivity(intent);

                        SplashActivity.this.finish();

                    }else {
                        Toast.Show("登录失败，稍后重试");
                        l.e("resultCode is NO");
                        toLogin();
                    }

                } catch (JSONException e) {
                    Toast.Show("登录失败，稍后重试");
                    l.e("Json is Exception");
                    e.printStackTrace();
                    toLogin();
                }

            }

            @Override
            public void onFailure(String error) {

                Toast.Show("服务异常，攻城狮正在努力");

                l.e("=======>" + error);
                toLogin();

            }
        });

    }

    /** 没有保存的用户或自动登录不成功时转到登录页 */
    private void toLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps the splash out of the back stack.
        finish();
    }
}
