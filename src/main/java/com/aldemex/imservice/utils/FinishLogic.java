/*
 * Decides on each back-key press whether to finish or to ask again, keeping only the time of the
 * last unanswered press.
 */
package com.aldemex.imservice.utils;

import android.os.SystemClock;

/**
 * 连按两次返回键退出：间隔内第二次按下时 onFinish，否则 touchAgain
 */
public abstract class FinishLogic {
    private static final long INTERVAL = 2000;
    private long lastTime;

    public abstract void onFinish();

    public abstract void touchAgain();

    public void onKeyBack() {
        long now = SystemClock.uptimeMillis();
        if (lastTime > 0 && now - lastTime <= INTERVAL) {
            // The reset means a third quick press starts a new pair. For example, presses at 1000
            // and 2500 ms finish, and a press at 2600 only asks again.
            lastTime = 0;
            onFinish();
        } else {
            lastTime = now;
            touchAgain();
        }
    }
}
