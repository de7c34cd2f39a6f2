// Stand-in for org.kymjs.chat.emoji.DisplayRules (library not served by any reachable registry): emoji-aware backspace.
package org.kymjs.chat.emoji;

import android.text.Editable;
import android.widget.EditText;

public class DisplayRules {
    /** Deletes the selection, or the code point (whole surrogate pair) before the cursor. */
    public static void backspace(EditText et) {
        Editable text = et.getText();
        int start = Math.min(et.getSelectionStart(), et.getSelectionEnd());
        int end = Math.max(et.getSelectionStart(), et.getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        if (start == end) {
            if (end == 0) {
                return;
            }
            start = end - Character.charCount(Character.codePointBefore(text, end));
        }
        text.delete(start, end);
    }
}
