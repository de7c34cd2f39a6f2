// Stand-in for org.kymjs.chat.bean.Message (library not served by any reachable registry): one chat message.
package org.kymjs.chat.bean;

import java.util.Date;

/** type: 3 text, 1 image, 2 face; state: 1 sent, 2 failed, 3 sending. */
public class Message {
    private final int type;
    private int state;
    private final String fromUserName, fromUserAvatar, toUserName, toUserAvatar, content;
    private final boolean isSend, sendSuccess;
    private final Date time;

    public Message(int type, int state, String fromUserName, String fromUserAvatar, String toUserName,
            String toUserAvatar, String content, boolean isSend, boolean sendSuccess, Date time) {
        this.type = type;
        this.state = state;
        this.fromUserName = fromUserName;
        this.fromUserAvatar = fromUserAvatar;
        this.toUserName = toUserName;
        this.toUserAvatar = toUserAvatar;
        this.content = content;
        this.isSend = isSend;
        this.sendSuccess = sendSuccess;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public String getToUserName() {
        return toUserName;
    }

    public String getToUserAvatar() {
        return toUserAvatar;
    }

    public String getContent() {
        return content;
    }

    public boolean getIsSend() {
        return isSend;
    }

    public boolean getSendSuccess() {
        return sendSuccess;
    }

    public Date getTime() {
        return time;
    }
}
