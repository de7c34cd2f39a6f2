// Stand-in for org.kymjs.kjframe.ui.ViewInject (library not served by any reachable registry): Toast helpers.
package org.kymjs.kjframe.ui;

import android.content.Context;
import android.widget.Toast;

import org.kymjs.kjframe.KJActivity;

public class ViewInject {
    /** Shows msg on the current KJActivity; does nothing when there is none. */
    public static void toast(String msg) {
        KJActivity aty = KJActivity.getCurrent();
        if (aty != null) {
            toast(aty, msg);
        }
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
