/*
 * Login screen. It prefills the user and app IDs last saved in the database, starts an update
 * check and, on submit, validates the input before asking the server for connection details. A YES
 * result starts MainActivity with the returned ip and port plus the entered IDs, and saves those
 * IDs as the current user. Any other result, a JSON error or a failed request shows a toast, and
 * the progress indicator shown by btSumbit is dismissed in each of these callbacks.
 */
package com.aldemex.imservice.uis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.aldemex.framework.update.UpdateManager;
import com.aldemex.framework.update.UpdateUtil;
import com.aldemex.imservice.ImApplication;
import com.aldemex.imservice.MainActivity;
import com.aldemex.imservice.NetworkUtil;
import com.aldemex.imservice.R;
import com.aldemex.imservice.Url;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.uis.base.BaseActivity;
import com.aldemex.imservice.update.VKIMUpdaatePrompter;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText et_ClientId,et_AppId,et_PassWord;
    private final L l = new L(LoginActivity.class);
    /**
     * User saved by an earlier login, or null on first run. It is only used to prefill the fields.
     */
    private FriendBean fb = null;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    protected void init( Bundle savedInstanceState) {

        fb = DbTools.selectUserFromDb();
        et_ClientId = (EditText)findViewById(R.id.et_clientid);
        et_AppId = (EditText)findViewById(R.id.et_appid);
        et_PassWord = (EditText)findViewById(R.id.et_password);

        if (fb != null){
            et_ClientId.setText(fb.getUserID());
            et_AppId.setText(fb.getAppID());
        }else {
            l.d("暂无登录用户数据");
        }

        checkVersion(true);
    }

    public void checkVersion(boolean isManual) {
        UpdateManager.create(this)
                .setManual(isManual)
                .setPrompter(new VKIMUpdaatePrompter(this))
                .check();
    }

    /**
     * Checks run in order: network, user ID, password, app ID, so only the first problem is
     * reported. The password is required here, but login does not pass it on.
     */
    public void btSumbit(View view){
        if (!UpdateUtil.checkWifi(ImApplication.AppCon) && !UpdateUtil.checkNetwork(ImApplication.AppCon)) {
            Toast.Show("无网络，请配置网络连接");
            return;
        }

        if (et_ClientId.getText().toString().trim().equals("")){
            Toast.Show("请输入用户名");
            return;
        }

        if (et_PassWord.getText().toString().trim().equals("")){
            Toast.Show("请输入密码");
            return;
        }

        if (et_AppId.getText().toString().trim().equals("")){
            Toast.Show("请输入AppID");
            return;
        }

        showProgress();
        login();
    }

    private void login(){

        // Posts an empty body to the server info URL. The reply supplies the ip and port that
        // MainActivity receives.
        NetworkUtil.getInstance().doPostRequest(Url.serverInfoUrl, "", new NetworkUtil.Callback() {

            @Override
            public void onResult(String result) {
                try {
                    l.d("login======>" + result);
                    JSONObject  jb = new JSONObject(result);
                    if (jb.optString("result").equals("YES")){

                        String ip = jb.optString("ip");
                        // getInt throws when port is missing or not a number, which lands in the
                        // catch and reports a failed login. A missing ip just becomes an empty
                        // string.
                        int port = jb.getInt("port");

                        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                        intent.putExtra("ip",ip);
                        intent.putExtra("port",port);
                        intent.putExtra("clientID",et_ClientId.getText().toString().trim());
                        intent.putExtra("appID",et_AppId.getText().toString().trim());
                        startActivity(intent);

                        FriendBean data = new FriendBean();
                        data.setAppID(et_AppId.getText().toString().trim());
                        data.setUserID(et_ClientId.getText().toString().trim());
                        DbTools.insertUserToDb(data);

                    }else {
                        Toast.Show("登录失败，稍后重试");
                        l.e("resultCode is NO");
                    }

                } catch (JSONException e) {
                    Toast.Show("登录失败，稍后重试");
                    l.e("Json is Exception");
                    e.printStackTrace();
                }

                // Placed after the try block so it runs for YES, non-YES and JSON-error results
                // alike.
                dismissProgress();

            }

            @Override
            public void onFailure(String error) {

                Toast.Show("服务异常，攻城狮正在努力");

                l.e("=======>" + error);

                dismissProgress();

            }
        });

    }
}
