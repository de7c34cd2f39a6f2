/*
 * Serializable user record. DbTools stores and restores only its userID and appID, so the other
 * fields are empty after loading from the database.
 */
package com.aldemex.imservice.beans;

import java.io.Serializable;

/**
 * 用户（登录人或好友）
 */
public class FriendBean implements Serializable {
    private String userID;
    private String userName;
    private String userIcon;
    private String userSign;
    /**
     * Saved together with userID in the user table by DbTools.
     */
    private String appID;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }
}
