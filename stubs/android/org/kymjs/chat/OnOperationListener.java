// Stand-in for org.kymjs.chat.OnOperationListener (library not served by any reachable registry): chat keyboard callbacks.
package org.kymjs.chat;

import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;

public interface OnOperationListener {
    void send(String content);

    void selectedFace(Faceicon content);

    void selectedEmoji(Emojicon emoji);

    void selectedBackSpace(Emojicon back);

    void selectedFunction(int index);
}
