// Stand-in for org.kymjs.kjframe.utils.KJLoger (library not served by any reachable registry): debug logging.
package org.kymjs.kjframe.utils;

import android.util.Log;

public class KJLoger {
    public static void debug(String msg) {
        Log.d("KJLoger", String.valueOf(msg));
    }
}
