// Stand-in for org.kymjs.kjframe.utils.FileUtils (library not served by any reachable registry): Uri to File.
package org.kymjs.kjframe.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {
    /** file: Uri -> its path; content: Uri -> its _data column; null when unresolvable. */
    public static File uri2File(Activity aty, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String col = MediaStore.Images.Media.DATA;
            Cursor c = aty.getContentResolver().query(uri, new String[] {col}, null, null, null);
            if (c == null) {
                return null;
            }
            try {
                String path = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(col)) : null;
                return path == null ? null : new File(path);
            } finally {
                c.close();
            }
        }
        return uri.getPath() == null ? null : new File(uri.getPath());
    }
}
