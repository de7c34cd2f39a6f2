/*
 * Plain message record used both for single messages and for conversation rows. DbTools maps each
 * field except unReadNum to a column of the same name in both the conversation and message tables.
 * It fills unReadNum only when reading the conversation list.
 */
package com.aldemex.imservice.beans;

/**
 * 一条消息，会话列表中为最后一条消息及未读数 unReadNum；timestamp 为毫秒
 */
public class MessageBean {
    private String userID;
    private String appID;
    private String userIcon;
    /**
     * Together with userID this forms the conversation key (userID, fUserID) in DbTools.
     */
    private String fUserID;
    private String fAppID;
    private String fUserIcon;
    private String contentType;
    private String content;
    private String groupID;
    /**
     * An int rather than a boolean; DbTools counts rows with isSend 0 when computing unread
     * totals.
     */
    private int isSend;
    /**
     * Stored but not used as a key, so the same message inserted twice yields two rows.
     */
    private String messageID;
    private String messageType;
    private String title;
    /**
     * DbTools orders conversations newest first and messages oldest first by this value.
     */
    private long timestamp;
    /**
     * Not stored; computed by the conversation query and left at 0 for rows read from the message
     * table.
     */
    private int unReadNum;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getfUserID() {
        return fUserID;
    }

    public void setfUserID(String fUserID) {
        this.fUserID = fUserID;
    }

    public String getfAppID() {
        return fAppID;
    }

    public void setfAppID(String fAppID) {
        this.fAppID = fAppID;
    }

    public String getfUserIcon() {
        return fUserIcon;
    }

    public void setfUserIcon(String fUserIcon) {
        this.fUserIcon = fUserIcon;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }
}
