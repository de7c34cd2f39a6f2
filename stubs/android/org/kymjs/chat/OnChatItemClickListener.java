// Stand-in for org.kymjs.chat.OnChatItemClickListener (library not served by any reachable registry): chat row clicks.
package org.kymjs.chat;

public interface OnChatItemClickListener {
    void onPhotoClick(int position);

    void onTextClick(int position);

    void onFaceClick(int position);
}
