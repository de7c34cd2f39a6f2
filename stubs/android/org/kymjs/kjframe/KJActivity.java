// Stand-in for org.kymjs.kjframe.KJActivity (library not served by any reachable registry): base Activity calling setRootView() then initWidget().
package org.kymjs.kjframe;

import android.app.Activity;
import android.os.Bundle;

public abstract class KJActivity extends Activity {
    /** Current (last resumed or created) KJActivity, used by ViewInject.toast(String). */
    static KJActivity current;
    public Activity aty;

    public static KJActivity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aty = this;
        current = this;
        setRootView();
        initWidget();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public abstract void setRootView();

    public void initWidget() {
    }
}
