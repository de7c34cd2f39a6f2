/*
 * Base for the app's screens. Each instance joins a shared static list in onCreate and leaves it
 * in onDestroy, so exit can finish every screen still alive. Subclasses supply their layout and
 * setup through the two abstract hooks, which onCreate calls in that order after super.onCreate.
 */
package com.aldemex.imservice.uis.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered before init runs, so a subclass that calls exit during init
        // also finishes itself.
        ACTIVITIES.add(this);
        setContentView(getLayoutID());
        init(savedInstanceState);
    }

    protected abstract int getLayoutID();

    protected abstract void init(Bundle savedInstanceState);

    public void showProgress() {
        // The dialog is built once per activity and then reused. It is not cancelable, so it hides
        // only when dismissProgress is called.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 关闭应用的所有界面
     */
    public void exit() {
        // The loop runs over a copy, because each finished activity removes itself from the shared
        // list in onDestroy.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive its activity's
        // window.
        dismissProgress();
        ACTIVITIES.remove(this);
        super.onDestroy();
    }
}
